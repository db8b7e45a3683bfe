/*
 * Edits the driver's single unsent expense claim across three tabs: fuel drawn, odometer,
 * location, AdBlue, lube oil, notes, and one amount per configured expense name. initialize builds
 * the tabs and adds one EditTextDecimal row per ExpenseNameDataTable entry. displayData then loads
 * or creates the claim row, plus one expense row per name, in mdsData. Every text change is
 * written straight into those rows, marked CHANGED, and re-runs toggleSend to decide whether Send
 * is enabled. Save and Send both persist mdsData through update and close the form on success;
 * Send first flags the claim ready to send.
 */
package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.ExpenseClaimDataSet;
import com.lanvovel.dataobjects.ExpenseClaimDataSet.ExpenseClaimDataTable;
import com.lanvovel.dataobjects.ExpenseClaimDataSet.ExpenseClaimDataTable.ExpenseClaimDataRow;
import com.lanvovel.dataobjects.ExpenseClaimDataSet.ExpenseDataTable;
import com.lanvovel.dataobjects.ExpenseClaimDataSet.ExpenseDataTable.ExpenseDataRow;
import com.lanvovel.dataobjects.ExpenseNameDataTable;
import com.lanvovel.dataobjects.ExpenseNameDataTable.ExpenseNameDataRow;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.widgets.EditTextDecimal;

import fargosystems.otg.R;

import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

public class ExpenseClaimForm extends Form{
	/**
	 * Bundle key holding the selected tab index between instances.
	 */
	private static final String LAST_TAB = "LastTab";

	private TabHost mTabHost;

	/**
	 * Holds the claim row and its expense rows, which every handler reads and writes. It is null
	 * until displayData creates it or initialize takes a retained instance.
	 */
	private ExpenseClaimDataSet mdsData;
	
	// Activity State
	private boolean mblnEditMode;

	// Fuel details
	private TextView mlblDate;
	private EditTextDecimal mtxtFuelDrawn;
	private EditText mtxtOdo;
	private EditText mtxtLocation;
	private EditText mtxtComments;
	private EditText mtxtAdBlueLitres;
	private EditText mtxtAdBlueCost;
	private EditText mtxtLubeOil;
	private EditText mtxtLubeOilCost;

	// Expenses
	private Vector<EditTextDecimal> mcolExpense;

	// Action buttons
	private Button mcmdSend;
	private Button mcmdBack;
	
	@Override
	public void setupEventHandlers(){
		setupButtonClickEventHandler(R.id.cmd_expenseclaim_save);
		setupButtonClickEventHandler(R.id.cmd_expenseclaim_send);
		setupTextChangedEventHandler(R.id.txt_expenseclaim_fuel_drawn);
		setupTextChangedEventHandler(R.id.txt_expenseclaim_fuel_expense_comments);
		setupTextChangedEventHandler(R.id.txt_expenseclaim_fuel_location);
		setupTextChangedEventHandler(R.id.txt_expenseclaim_fuel_odo);
		setupTextChangedEventHandler(R.id.txt_expenseclaim_fuel_adblue_litres);
		setupTextChangedEventHandler(R.id.txt_expenseclaim_fuel_adblue_cost);
		setupTextChangedEventHandler(R.id.txt_expenseclaim_fuel_lube_oil);
		setupTextChangedEventHandler(R.id.txt_expenseclaim_fuel_lube_oil_cost);
		setupButtonClickEventHandler(R.id.cmd_back);
	}
	
	@Override
	public void setContentView(){
		setContentView(R.layout.f_expenseclaim);
	}
	
	@Override
	public void initialize(Bundle savedInstanceState){
		try{
		mTabHost = (TabHost) findViewById(R.id.th_expenseclaim_tabhost);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(mTabHost != null){
			// setup must run before addTab because this TabHost is found by id in an ordinary
			// layout.
			mTabHost.setup();
			mTabHost.addTab(mTabHost.newTabSpec("FuelTab").setIndicator(getString(R.string.Fuel)).setContent(R.id.t_expenseclaim_fuel));
			mTabHost.addTab(mTabHost.newTabSpec("CommentsTab").setIndicator(getString(R.string.Notes)).setContent(R.id.t_expenseclaim_comments));
			mTabHost.addTab(mTabHost.newTabSpec("ExpenseTab").setIndicator(getString(R.string.Expenses)).setContent(R.id.t_expenseclaim_expenses));
	
			// A restored instance reopens its saved tab, while a fresh start opens the Fuel tab at
			// index 0.
			if(savedInstanceState != null){
				if(savedInstanceState.containsKey(LAST_TAB)){
					mTabHost.setCurrentTab(savedInstanceState.getInt(LAST_TAB));
				}
			}else{
				mTabHost.setCurrentTab(0);
			}
	
			// A data set retained across a configuration change is reused, so displayData skips
			// the database load and unsaved edits are kept.
			if(getLastNonConfigurationInstance() != null){
				mdsData = (ExpenseClaimDataSet) getLastNonConfigurationInstance();
			}
	
			// Setup the possible expense control.
			displayDynamicControls();
			
			// Fill the controls with the data
			displayData();
			
			// Reset only after the fields are filled, so that only later edits count as unsaved
			// changes for onBackPressed.
			mblnEditMode = false;
		}
	}

	private void displayDynamicControls(){
		LinearLayout linExpenses = (LinearLayout) findViewById(R.id.lin_expenseclaim_expenses);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

		EditTextDecimal lastExpense = null;
		View view;
		ExpenseNameDataTable dtExpenseName = new ExpenseNameDataTable(this);
		dtExpenseName.fill();

		// Rebuilt on each call. Each field carries its expense name, and displayData and
		// onTextChanged find expense rows by that name.
		mcolExpense = new Vector<EditTextDecimal>();
		for(ExpenseNameDataRow dr : dtExpenseName.getRows()){
			view = inflater.inflate(R.layout.layout_gridrow_expense, null);

			TextView lblExpenseName = (TextView) view.findViewById(R.id.lbl_expenseclaim_expense_name);
			lblExpenseName.setText(dr.getName());

			EditTextDecimal txt = (EditTextDecimal) view.findViewById(R.id.txt_expenseclaim_expense_name);
			txt.setExpenseName(dr.getName());
			
			mcolExpense.add(txt);

			// This is here so we can add a onchanged event to the txt objects.
			setupTextChangedEventHandler(txt);

			linExpenses.addView(view);

			lastExpense = txt;
		}

		// Only the last expense field gets the Done action, so the keyboard closes after the final
		// entry. With no expense names, nothing is changed.
		if(lastExpense != null){
			lastExpense.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
	}
	
	private void displayData(){
		// Loads the unsent claim from the database only when no retained data set exists.
		if(mdsData == null){
			mdsData = new ExpenseClaimDataSet(this);
			mdsData.fillByUnsent();
		}
		
		ExpenseClaimDataTable dtExpenseClaim = mdsData.getExpenseClaimDataTable();
		ExpenseClaimDataRow drExpenseClaim = null;
	
		// With no unsent claim, a new row is started for the current user and truck, with date and
		// drawn time set to now in dbDateFormat.
		if(dtExpenseClaim.getRowCount() == 0){
			drExpenseClaim = dtExpenseClaim.newRow();
			drExpenseClaim.setDriverID(Global.getUserID(this));
			drExpenseClaim.setTruckID(Global.getTruckID(this));
			drExpenseClaim.setDate(Global.dbDateFormat.format(new Date()));															
			drExpenseClaim.setDrawnTime(Global.dbDateFormat.format(new Date()));
			dtExpenseClaim.addRow(drExpenseClaim);
		}else{
			drExpenseClaim = dtExpenseClaim.getRowByPosition(0);
		}
	
		// Field values are copied only for a row with an ID above 0, so a newly created row leaves
		// the fields as laid out.
		if(drExpenseClaim != null && drExpenseClaim.getID() > 0){
			mtxtFuelDrawn.setText(Float.valueOf(drExpenseClaim.getFuelDrawn()).toString());
			mtxtOdo.setText(Integer.valueOf(drExpenseClaim.getOdo()).toString());
			mtxtLocation.setText(drExpenseClaim.getFuelLocation());
			mtxtComments.setText(drExpenseClaim.getComments());
			mtxtAdBlueLitres.setText(Float.valueOf(drExpenseClaim.getAdBlueLitres()).toString());
			mtxtAdBlueCost.setText(Float.valueOf(drExpenseClaim.getAdBlueCost()).toString());
			mtxtLubeOil.setText(Float.valueOf(drExpenseClaim.getLubeOil()).toString());
			mtxtLubeOilCost.setText(Float.valueOf(drExpenseClaim.getLubeOilCost()).toString());
		}
	
		if(drExpenseClaim != null){
			try {
				mlblDate.setText(General.getShortDate(this, drExpenseClaim.getDate()));
			} catch (ParseException e) {
				// Leave the date label as it is.
			}
			
			ExpenseDataTable dtExpense = mdsData.getExpenseDataTable();
			ExpenseDataRow drExpense = null;
			
			for(EditTextDecimal txt : mcolExpense){
				
				// Each expense name without a row gets a new one tied to the claim's ID, so after
				// this loop every field has a matching row for onTextChanged to update. For
				// example, three names and one stored row add two new rows.
				if(dtExpense.getRowByName(txt.getExpenseName()) == null){
					drExpense = dtExpense.newRow();
					drExpense.setExpenseClaimID(drExpenseClaim.getID());
					drExpense.setName(txt.getExpenseName());
					dtExpense.addRow(drExpense);
				}else{
					drExpense = dtExpense.getRowByName(txt.getExpenseName());
				}
			
				// Only amounts from rows with an ID above 0 are shown; new rows leave the field as
				// laid out.
				if(drExpense != null && drExpense.getID() > 0){
					txt.setText(Float.valueOf(drExpense.getAmount()).toString());
				}
			}		
		}
		
		// Runs after all rows exist, so the Send state reflects the loaded values.
		toggleSend();
	}
	
	// Events
	@Override
	public void onButtonClicked(int btnID){
		switch(btnID){
			case R.id.cmd_back: {
				goBack();
				break;
			}
			case R.id.cmd_expenseclaim_save: {
				save();
				break;
			}
			case R.id.cmd_expenseclaim_send: {
				send();
				break;
			}
		}
	}
	
	/**
	 * This goes through onBackPressed, so the back button asks before unsaved edits are
	 * discarded.
	 */
	private void goBack(){
		onBackPressed();
	}
	
	private void toggleSend(){
		// Send starts disabled and is enabled by the first expense row with an amount above 0.
		mcmdSend.setEnabled(false);
		for(ExpenseDataRow dr : mdsData.getExpenseDataTable().getRows()){
			if(dr.getAmount() > 0){
				mcmdSend.setEnabled(true);
				break;
			}
		}
		
		// Without such an amount, a claim row also enables Send when its odometer is not 0 and
		// either isLubeAmountFilledIn holds or its AdBlue cost is at least 0. For example, all
		// expenses at 0 with odometer 12000 and AdBlue cost 0 enables Send.
		if(mcmdSend.isEnabled() == false){
			for (ExpenseClaimDataRow dr : mdsData.getExpenseClaimDataTable().getRows()){
				if(isLubeAmountFilledIn(dr)  || dr.getAdBlueCost() >= 0){
					
					if(dr.getOdo() != 0){
						mcmdSend.setEnabled(true);
						break;
					}
				}
			}
		}
	}
	
	private static boolean isLubeAmountFilledIn(ExpenseClaimDataRow dr){
		// True when both the lube oil cost and the lube oil quantity are 0 or more.
		return (dr.getLubeOilCost() >= 0 && dr.getLubeOil() >= 0);
	}
	
	@Override
	public void onTextChanged(EditTextDecimal txt){
		mblnEditMode = true;
		
		// We need to handle the changing of this expense claims expense.
		ExpenseDataTable dtExpense = mdsData.getExpenseDataTable();
		// Rows are matched by the field's expense name. A field with no matching row changes
		// nothing but still re-runs toggleSend.
		ExpenseDataRow drExpense = dtExpense.getRowByName(txt.getExpenseName());

		if(drExpense != null){
			drExpense.setEditMode(ecsEditMode.CHANGED);
			// The typed text is converted with tryParseFloat, with 0 passed as its second
			// argument.
			drExpense.setAmount(General.tryParseFloat(txt.getText(), 0));
		}
		
		toggleSend();
	}
	
	@Override
	public void onTextChanged(int viewID){
		mblnEditMode = true;
		
		// viewID must name an EditText in the layout. Its text is read here and converted per
		// field below.
		String strValue = ((EditText)findViewById(viewID)).getText().toString();

		ExpenseClaimDataTable dtExpenseClaim = mdsData.getExpenseClaimDataTable();
		// All fuel fields write to the first claim row, the same row displayData created or
		// loaded.
		ExpenseClaimDataRow drExpenseClaim = dtExpenseClaim.getRowByPosition(0);
		
		if(drExpenseClaim != null){
			drExpenseClaim.setEditMode(ecsEditMode.CHANGED);
			
			switch(viewID){
				case R.id.txt_expenseclaim_fuel_drawn: {
					drExpenseClaim.setFuelDrawn(General.tryParseFloat(strValue, 0));
					break;
				}
				case R.id.txt_expenseclaim_fuel_odo: {
					// The odometer is parsed as an integer and the quantities and costs as floats;
					// location and comments are stored as typed.
					drExpenseClaim.setOdo(General.tryParseInt(strValue, 0));
					break;
				}
				case R.id.txt_expenseclaim_fuel_location: {
					drExpenseClaim.setFuelLocation(strValue);
					break;
				}
				case R.id.txt_expenseclaim_fuel_expense_comments: {
					drExpenseClaim.setComments(strValue);
					break;
				}
				case R.id.txt_expenseclaim_fuel_adblue_cost: {
					drExpenseClaim.setAdBlueCost(General.tryParseFloat(strValue, 0));
					break;
				}
				case R.id.txt_expenseclaim_fuel_adblue_litres: {
					drExpenseClaim.setAdBlueLitres(General.tryParseFloat(strValue, 0));
					break;
				}
				case R.id.txt_expenseclaim_fuel_lube_oil: {
					drExpenseClaim.setLubeOil(General.tryParseFloat(strValue, 0));
					break;
				}
				case R.id.txt_expenseclaim_fuel_lube_oil_cost: {
					drExpenseClaim.setLubeOilCost(General.tryParseFloat(strValue, 0));
					break;
				}
			}
		}
		
		toggleSend();
	}

	@Override
	public void setControlReferences(){
		mcmdSend = (Button) findViewById(R.id.cmd_expenseclaim_send);
		mtxtFuelDrawn = (EditTextDecimal) findViewById(R.id.txt_expenseclaim_fuel_drawn);
		mtxtOdo = (EditText) findViewById(R.id.txt_expenseclaim_fuel_odo);
		mtxtLocation = (EditText) findViewById(R.id.txt_expenseclaim_fuel_location);
		mtxtComments = (EditText) findViewById(R.id.txt_expenseclaim_fuel_expense_comments);
		mlblDate = (TextView) findViewById(R.id.txt_expenseclaim_expense_date);
		mtxtAdBlueLitres = (EditText) findViewById(R.id.txt_expenseclaim_fuel_adblue_litres);
		mtxtAdBlueCost = (EditText) findViewById(R.id.txt_expenseclaim_fuel_adblue_cost);
		mtxtLubeOil = (EditText) findViewById(R.id.txt_expenseclaim_fuel_lube_oil);
		mtxtLubeOilCost = (EditText) findViewById(R.id.txt_expenseclaim_fuel_lube_oil_cost);
		mcmdBack = (Button) findViewById(R.id.cmd_back);
	}
	
	// Actions
	private void save(){
		for(ExpenseDataRow dr : mdsData.getExpenseDataTable().getRows()){
			// Zero-amount expense rows are marked UNCHANGED, so only rows with an amount stay
			// flagged as changed when update runs.
			if(dr.getAmount() == 0){
				dr.setEditMode(ecsEditMode.UNCHANGED);
			}
		}
		
		if(mdsData.update()){
			shout(getString(R.string.Saved));
			
			// The form closes only when update succeeds. On failure it stays open with the edits
			// intact.
			finish();
		}else{
			shout(getString(R.string.Failed_to_save));
		}
	}
	
	protected void send(){		
		ExpenseClaimDataTable dtExpenseClaim = mdsData.getExpenseClaimDataTable();
		ExpenseClaimDataRow drExpenseClaim = dtExpenseClaim.getRowByPosition(0);

		if(drExpenseClaim != null){
			// Marks the claim ready to send and changed, so update stores the flag even when
			// nothing else was edited.
			drExpenseClaim.setReadyToSend(true);
			drExpenseClaim.setEditMode(ecsEditMode.CHANGED);
			
			if(mdsData.update()){
				shout(getString(R.string.Saved_and_queued_for_sending));
				
				finish();
			}else{
				shout(getString(R.string.Failed_to_save));
			}
		}
	}
	
	// State
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		// Stores the current tab so initialize can reopen it after the activity is recreated.
		savedInstanceState.putInt(LAST_TAB, mTabHost.getCurrentTab());
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance(){
		Object objInstanceData = null;
		
		// Returning mdsData keeps the loaded and edited rows for the next instance, which
		// initialize reads back with getLastNonConfigurationInstance.
		if(mdsData != null){
			objInstanceData = mdsData;
		}else{
			objInstanceData = super.onRetainNonConfigurationInstance();
		}
		
		return objInstanceData;
	}
	

	@Override
	public void onBackPressed(){
		// If edits made then want to just check if want to discard.
		if(mblnEditMode){
			// Yes finishes without saving. No only closes the dialog, leaving the form and its
			// edits open.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					if(which == DialogInterface.BUTTON_POSITIVE){
						finish();
					}
				}
			};
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getString(R.string.Are_you_sure_you_want_to_discard_changes) + "?")
				.setPositiveButton(getString(R.string.Yes), listener)
				.setNegativeButton(getString(R.string.No), listener)
				.show();
		}else{
			// With no edits, the form closes at once.
			super.onBackPressed();
		}
	}
}
