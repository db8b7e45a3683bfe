/*
 * Base activity for the app's screens. onCreate tries to create a navigation client and calls the
 * subclass's setContentView. onPostCreate then runs setControlReferences, setupEventHandlers and
 * initialize, in that order. The setup helpers attach listeners that forward clicks, touches, text
 * edits and selections to overridable on* hooks, but only while neither mblnInitializing nor
 * mblnRefreshInProgress is set, so changes made by code during initialize or a refresh do not fire
 * handlers. mMenuVariant picks the options menu, whose items go to further hooks, to other forms,
 * or to database backup and mapping setup.
 */
package com.lanvovel.forms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovel.General;
import com.lanvovel.core.services.ITrimbleService;
import com.lanvovel.dataexchange.MasterDatabase;
import com.lanvovel.services.TrimbleService;
import com.lanvovel.widgets.EditTextDecimal;
import com.tomtom.navapp.ErrorCallback;
import com.tomtom.navapp.NavAppClient;
import com.tomtom.navapp.NavAppError;

import fargosystems.otg.R;

import java.util.HashSet;
import java.util.Set;

abstract public class Form extends Activity {
	/**
	 * Subclasses set their layout here; onCreate calls it before onPostCreate wires controls, so
	 * the views exist when setControlReferences looks them up.
	 */
	abstract public void setContentView();

	/**
	 * Runs last in onPostCreate with mblnInitializing true, so widget changes it makes do not
	 * reach the on* hooks; any exception it throws is printed and swallowed.
	 */
	abstract public void initialize(Bundle savedInstanceState);
	
	/**
	 * Notified after the navigation client reports an error and has been discarded; a listener may
	 * call createNavAppClient to obtain a new one.
	 */
	public interface NavAppClientDeadListener {
		void onDead();
	}

	/**
	 * Creates the client only when none exists, so repeated calls reuse it. Returns false only
	 * when the factory throws a RuntimeException, leaving the field null; true means a client was
	 * already present or was just made.
	 */
	public boolean createNavAppClient() {
		if (mNavappClient == null) {
			try {
				mNavappClient = NavAppClient.Factory.make(this, mErrorCallback);
			} catch (RuntimeException ex) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Nulling after close keeps getTomTomClient from handing out a closed client.
		if (mNavappClient != null) {
			mNavappClient.close();
			mNavappClient = null;
		}
	}

	private void informNavAppDeadListeners() {
		// Listeners are called in no set order because the set is a HashSet.
		for (NavAppClientDeadListener navAppClientDeadListener : mNavAppClientDeadListeners) {
			navAppClientDeadListener.onDead();
		}
	}

	public void registerNavAppClientDeadListener(NavAppClientDeadListener navAppClientDeadListener) {
		// Registering the same listener twice has no extra effect, since the set holds it once.
		mNavAppClientDeadListeners.add(navAppClientDeadListener);
	}

	public void unregisterNavAppClientDeadListener(NavAppClientDeadListener navAppClientDeadListener) {
		mNavAppClientDeadListeners.remove(navAppClientDeadListener);
	}

	/**
	 * May return null: if creation failed, after an error, or after onDestroy.
	 */
	public NavAppClient getTomTomClient() {
		return mNavappClient;
	}

	private final Set<NavAppClientDeadListener> mNavAppClientDeadListeners = new HashSet<Form.NavAppClientDeadListener>();
	private NavAppClient mNavappClient = null;

	/**
	 * On any client error the reference is dropped before listeners run, so a listener that calls
	 * createNavAppClient gets a new client instead of the failed one.
	 */
	private final ErrorCallback mErrorCallback = new ErrorCallback() {
		@Override
		public void onError(final NavAppError error) {
			mNavappClient = null;
			informNavAppDeadListeners();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result is ignored; the form still opens without a navigation client, and
		// getTomTomClient then returns null.
		createNavAppClient();
		setContentView();
	}

	/**
	 * True only while initialize runs in onPostCreate; every forwarding listener in this class
	 * checks it together with mblnRefreshInProgress.
	 */
	private boolean mblnInitializing = false;
	/**
	 * Subclasses set this around updates made by code so the listeners drop the events those
	 * updates cause; only the setter changes it.
	 */
	private boolean mblnRefreshInProgress = false;

	public void setRefreshInProgress(boolean blnValue)
	{
		mblnRefreshInProgress = blnValue;
	}
	public boolean getRefreshInProgress()
	{
		return mblnRefreshInProgress;
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Order matters: references must exist before handlers use them, and handlers are attached
		// before mblnInitializing is raised so that initialize's own widget updates are
		// suppressed.
		try {
			General.setFullScreen();

			setControlReferences();

			setupEventHandlers();

			mblnInitializing = true;

			initialize(savedInstanceState);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Cleared outside the try so an exception in initialize cannot leave every handler
		// suppressed for the life of the form.
		mblnInitializing = false;

	}

	protected void setControlReferences() {

	}

	abstract public void setupEventHandlers();

	protected void onButtonClicked(int intButtonID) {

	}

	protected boolean onEditTextTouched(EditText txtEditText, int intRowID,
			MotionEvent event, String strTag) {
		return true;
	}

	protected boolean onEditTextTouched(int intEditTextID, MotionEvent event) {
		return true;
	}

	protected void onTextChanged(int intEditTextID) {

	}

	protected void onTextChanged(EditTextDecimal txtEditTextEx) {

	}

	protected void onTextChanged(EditText txtEditText) {

	}

	protected void onTextChanged(EditText txtEditText, int intRowID) {

	}

	protected void onTextFocusChanged(int intEditTextID, boolean blnHasFocus) {

	}

	protected void onCheckboxChecked(CheckBox chkTarget) {

	}

	protected void onSelectedItemChanged(int intSpinnerID) {
	}

	protected void onSelectedItemChanged(AutoCompleteTextView cboTarget) {

	}

	/**
	 * A view ID missing from the layout is skipped silently. The click passes the button's own ID,
	 * so one onButtonClicked override can switch over every button.
	 */
	protected void setupButtonClickEventHandler(final int intButtonID) {
		Button cmdTarget;

		cmdTarget = (Button) findViewById(intButtonID);
		if (cmdTarget == null)
			return;

		cmdTarget.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!(mblnInitializing | mblnRefreshInProgress))
					onButtonClicked(cmdTarget.getId());
			}
		});
	}

	protected void setupCheckboxCheckedEventHandler(final CheckBox chkTarget) {
		chkTarget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!(mblnInitializing | mblnRefreshInProgress))
					onCheckboxChecked(chkTarget);
			}
		});
	}

	/**
	 * The ID must name an EditText in the current layout; unlike setupButtonClickEventHandler
	 * there is no null check.
	 */
	protected void setupEditTextOnTouchEventHandler(final int intEditTextID) {
		EditText txtEditText;

		txtEditText = (EditText) findViewById(intEditTextID);

		// Returning true, even while events are suppressed, means the view's own touch handling
		// does not run, so focus and keyboard behaviour are left to onEditTextTouched.
		txtEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!(mblnInitializing | mblnRefreshInProgress))
					onEditTextTouched(intEditTextID, event);

				return true; // Consume any remaining events.
			}
		});
	}

	/**
	 * Row ID and tag are captured per listener, so one override can tell apart repeated fields,
	 * such as one per table row.
	 */
	protected void setupEditTextOnTouchEventHandler(
			final EditText txtEditText, final int intRowID, final String strTag) {

		txtEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!(mblnInitializing | mblnRefreshInProgress))
					onEditTextTouched(txtEditText, intRowID, event, strTag);

				return true; // Consume any remaining events.
			}
		});
	}

	/**
	 * A change is reported by two paths: a dropdown pick through the item click listener, and
	 * typing through the text watcher. The watcher skips text written by the completion itself, so
	 * a pick is reported once.
	 */
	protected void setupItemSelectedEventHandler(
			final AutoCompleteTextView cboTarget) {

		cboTarget.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (mblnInitializing | mblnRefreshInProgress)
					return;

				onSelectedItemChanged(cboTarget);
			}
		});

		cboTarget.addTextChangedListener(new AutoCompleteTextViewTextWatcher(cboTarget));

	}

	private class AutoCompleteTextViewTextWatcher implements TextWatcher {
		private AutoCompleteTextView mAutoCompleteTextView;

		public AutoCompleteTextViewTextWatcher(
				AutoCompleteTextView autoCompleteTextView) {
			mAutoCompleteTextView = autoCompleteTextView;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (mAutoCompleteTextView.isPerformingCompletion()) {
				// An item has been selected from the list - ignore
				return;
			}

			if (mblnInitializing | mblnRefreshInProgress)
				return;

			// Fires on every typed character, so the hook sees partial text as well as complete
			// entries.
			onSelectedItemChanged(mAutoCompleteTextView);
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	protected void setupTextChangedEventHandler(int intEditTextID) {
		EditText txtEditText;

		txtEditText = (EditText) findViewById(intEditTextID);
		txtEditText.addTextChangedListener(new MyTextWatcher(intEditTextID));
	}

	protected void setupTextChangedEventHandler(EditTextDecimal txtEditTextEx) {
		txtEditTextEx.addTextChangedListener(new MyTextWatcher(txtEditTextEx));
	}

	protected void setupTextChangedEventHandler(EditText txtEditText) {
		txtEditText.addTextChangedListener(new MyTextWatcher(txtEditText));
	}

	/**
	 * One watcher class serves all three setup overloads; each constructor fills only its own
	 * field, and afterTextChanged dispatches on whichever one is set.
	 */
	private class MyTextWatcher implements TextWatcher {

		private int mintEditTextID = 0;
		private int mintRowID = 0;

		private EditTextDecimal mtxtEditTextEx = null;
		private EditText mtxtEditText = null;

		public MyTextWatcher(int intEditTextID) {
			mintEditTextID = intEditTextID;
		}

		public MyTextWatcher(EditTextDecimal txtEditTextEx) {
			mtxtEditTextEx = txtEditTextEx;
		}

		public MyTextWatcher(EditText txtEditText) {
			mtxtEditText = txtEditText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mblnInitializing | mblnRefreshInProgress)
				return;

			// Checked in the order ID, decimal field, plain field. An ID of 0 counts as unset, so
			// a watcher built from ID 0 calls no hook.
			if (mintEditTextID != 0)
				Form.this.onTextChanged(mintEditTextID);
			else if (mtxtEditTextEx != null) {
				Form.this.onTextChanged(mtxtEditTextEx);
			} else if (mtxtEditText != null) {
				if (mintRowID != 0)
					Form.this.onTextChanged(mtxtEditText, mintRowID);
				else
					Form.this.onTextChanged(mtxtEditText);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}

	/**
	 * Null or empty messages are ignored rather than showing a blank toast; shoutLoud differs only
	 * in using the long duration.
	 */
	protected void shout(String str) {
		if ((str == null) || (str.equals(""))) {
			return;
		}
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	protected void shoutLoud(String str) {
		if ((str == null) || (str.equals(""))) {
			return;
		}
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds a new dialog on each call from the scrollable layout; the button dismisses it, and
	 * because it is cancelable the back key does too.
	 */
	protected void message(String title, String str) {
		final Dialog dialog;

		dialog = new Dialog(this);
		dialog.setContentView(R.layout.layout_scrollable_dialog);
		dialog.setCancelable(true);
		dialog.setTitle(title);

		TextView text = (TextView) dialog
				.findViewById(R.id.txt_scrollable_dialog);
		text.setText(str);

		Button button = (Button) dialog.findViewById(R.id.btn_scrollable_dialog);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Inflated without a parent, so layout params on the XML root are not applied; setMinimumWidth
	 * takes pixels, so the minimum is 120 pixels.
	 */
	protected static View createTabView(Context context, String text) {

		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,
				null);
		view.setMinimumWidth(120);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * GONE rather than INVISIBLE, so the tab takes up no room in the layout.
	 */
	protected static View createInvisibleTabView(Context context, String text) {
		View view = createTabView(context, text);
		view.setVisibility(View.GONE);
		return view;
	}

	/* The following section deals with Proof of Delivery */

	public enum ecsPODVariant {
		/**
		 * onMenuItemSelected passes DEFAULT for the print item and EN for the EN print item.
		 */
		DEFAULT, EN
	}

	protected void onClearPODSignatureClicked() {

	}

	protected void onClearPaperPODClicked() {

	}

	protected void onClearPODClicked() {

	}

	protected void onPrintPODClicked(ecsPODVariant ecsVariant) {

	}

	/* End of proof of delivery section */

	protected void onSyncDataClicked() {

	}

	protected void onViewMapClicked() {

	}
	
	protected void onShowSyncDataInfoClicked() {

	}
	
	protected void onClearDataClicked() {

	}
	
	protected void onClearAllDataClicked() {

	}
	
	/* The following section deals with the menu */

	public enum ecsMenuVariant {
		/**
		 * Chooses the resource onCreateOptionsMenu inflates and the item set onMenuItemSelected
		 * handles.
		 */
		DEFAULT, POD, WELCOME, WAYPOINT
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false while the menu is disabled keeps the options menu from being shown.
		if (mblnMenuEnabled) {
			switch (mMenuVariant) {
			case POD:
				getMenuInflater().inflate(R.menu.m_pod, menu);
				break;

			case DEFAULT:
				getMenuInflater().inflate(R.menu.m_main, menu);
				break;

			case WELCOME:
				getMenuInflater().inflate(R.menu.m_welcome, menu);
				break;
				
			case WAYPOINT:
				getMenuInflater().inflate(R.menu.m_waypoint, menu);
				break;

			// Reached only by a constant not listed above, which then shows no menu.
			default:
				return false;
			}

			return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mnuTarget;

		// The menu may have been built for another variant if setMenuVariant ran after creation.
		// Each case looks for one item from its own resource and rebuilds the menu when that item
		// is absent. For example, a menu inflated as DEFAULT and then switched to POD lacks
		// cmd_m_pod_print, so it is cleared and m_pod is inflated.
		switch (mMenuVariant) {
		case POD:
			mnuTarget = menu.findItem(R.id.cmd_m_pod_print);
			if (mnuTarget == null) {
				menu.clear();
				getMenuInflater().inflate(R.menu.m_pod, menu);
			}
			break;

		case DEFAULT:
			mnuTarget = menu.findItem(R.id.cmd_m_main_gps);
			if (mnuTarget == null) {
				menu.clear();
				getMenuInflater().inflate(R.menu.m_main, menu);
			}
			break;

		case WELCOME:
			mnuTarget = menu.findItem(R.id.cmd_m_welcome_clear_data);
			if (mnuTarget == null) {
				menu.clear();
				getMenuInflater().inflate(R.menu.m_welcome, menu);
			}
			break;
			
		case WAYPOINT:
			mnuTarget = menu.findItem(R.id.cmd_m_waypoint_view_map);
			if (mnuTarget == null) {
				menu.clear();
				getMenuInflater().inflate(R.menu.m_waypoint, menu);
			}
			break;
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int intFeatureID, MenuItem item) {
		// Unhandled POD items fall through to the welcome and waypoint items,
		// unhandled welcome items fall through to the waypoint items.
		switch (mMenuVariant) {
		case POD: {
			switch (item.getItemId()) {
			case R.id.cmd_m_pod_print:
				onPrintPODClicked(ecsPODVariant.DEFAULT);
				return true;

			case R.id.cmd_m_pod_print_EN:
				onPrintPODClicked(ecsPODVariant.EN);
				return true;

			case R.id.cmd_m_pod_clear_signature:
				onClearPODSignatureClicked();
				return true;

			case R.id.cmd_m_pod_clear_paper_pod:
				onClearPaperPODClicked();
				return true;

			case R.id.cmd_m_pod_clear:
				onClearPODClicked();
				return true;
				
			case R.id.cmd_m_pod_privacy_policy:
				General.showPrivacyPolicy(this);
				return true;
			}
		}

		case WELCOME: {
			switch (item.getItemId()) {
			case R.id.cmd_m_welcome_sync_data:
				onSyncDataClicked();
				return true;
			case R.id.cmd_m_welcome_clear_data:
				onClearDataClicked();
				return true;
			case R.id.cmd_m_welcome_clear_all_data:
				onClearAllDataClicked();
				return true;
			case R.id.cmd_m_welcome_show_sync_data_info:
				onShowSyncDataInfoClicked();
				return true;
			case R.id.cmd_m_welcome_privacy_policy:
				General.showPrivacyPolicy(this);
				return true;
			}
		}

		// Unmatched waypoint items stop at the break below and do not reach the DEFAULT items.
		case WAYPOINT: {
			switch (item.getItemId()) {
			case R.id.cmd_m_waypoint_view_map:
				onViewMapClicked();
				return true;
			case R.id.cmd_m_waypoint_privacy_policy:
				General.showPrivacyPolicy(this);
				return true;
			}

			break;
		}

		case DEFAULT: {
			switch (item.getItemId()) {
			case R.id.cmd_m_main_gps:
				startActivity(new Intent(this, GPSForm.class));
				return true;

			case R.id.cmd_m_main_logs:
				startActivity(new Intent(this, LogForm.class));
				return true;

			case R.id.cmd_m_main_options:
				startActivity(new Intent(this, SystemOptionForm.class));
				return true;

			case R.id.cmd_m_main_legal:
				startActivity(new Intent(this, LegalForm.class));
				return true;

			case R.id.cmd_m_main_privacy_policy:
				General.showPrivacyPolicy(this);
				return true;

			case R.id.cmd_m_main_backup_database:
				backupDatabase();
				return true;

			case R.id.cmd_m_main_configure_mapping:
				configureMapping();
				return true;
				
			case R.id.cmd_m_main_pushdata:
				startActivity(new Intent(this, PushDataForm.class));
				return true;
			}

			break;
		}

		}

		// Unmatched items in any variant also end here and return true without calling the
		// superclass.
		return true;
	}

	private void backupDatabase() {
		MasterDatabase.exportDataBaseFile(this);
	}

	/**
	 * A disabled service gives a toast, and a null deep link ends quietly; otherwise the link is
	 * opened with an ACTION_VIEW intent.
	 */
	private void configureMapping() {
		ITrimbleService service = new TrimbleService();
		if (!service.isEnabled(this)) {
			shout(getString(R.string.Mapping_not_configured));
			return;
		}

			String deepLink = service.getConfigurationDeepLink(this);
			if (deepLink == null) return;
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(deepLink));
			startActivity(intent);
}
	
	/**
	 * DEFAULT until setMenuVariant is called; later changes are applied through
	 * onPrepareOptionsMenu.
	 */
	private ecsMenuVariant mMenuVariant = ecsMenuVariant.DEFAULT;
	private boolean mblnMenuEnabled = true;

	/**
	 * Configures whether the default menu should be used
	 */
	public void setMenuEnabled(boolean blnValue) {
		mblnMenuEnabled = blnValue;
	}

	public void setMenuVariant(ecsMenuVariant ecsVariant) {
		mMenuVariant = ecsVariant;
	}
}
