/*
 * Runs the screen where a driver records a vehicle check, and the same screen in a read-only mode
 * for a stored check. initialize chooses the mode from the intent: a positive report id goes
 * through displayReport, and otherwise the truck, trailer and driver come from Global, with the
 * truck's last odometer reading. Both paths call displayData, which calls setupChecklist to
 * rebuild the paired marrItems and marrComments lists that validation, saving and the read-only
 * view all index together. Saving validates first, then writes the report and its defects in one
 * data set update, links any attachments, records the trailer and odometer, and starts a
 * background send whose outcome comes back through DefectReportExtender. mblnEditMode records
 * unsaved input for the back-press prompt.
 */
package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.core.repositories.ISystemOptionRepository;
import com.lanvovel.core.repositories.ITimesheetRepository;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.BlobDataTable;
import com.lanvovel.dataobjects.DefectNameDataTable;
import com.lanvovel.dataobjects.DefectReportDataSet;
import com.lanvovel.dataobjects.DriverDataTable;
import com.lanvovel.dataobjects.TrailerDataTable;
import com.lanvovel.dataobjects.TruckDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.repositories.SystemOptionRepository;
import com.lanvovel.repositories.TimesheetRepository;
import com.lanvovel.server.DefectReport;

import fargosystems.otg.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The vehicle defect check: a checklist of the defect names for the current truck's type and/or
 * the trailer's type. Each item marked defective, with its comment, becomes a t_Defect row; with
 * none marked the report says there are no defects. With the extra DefectID a stored report is
 * shown read only.
 */
public class DefectReportForm extends Form
{
	/**
	 * A value above 0 opens that stored report; a missing extra reads as 0 and starts a new
	 * report.
	 */
	public static final String DEFECT_ID = "DefectID";
	/**
	 * When true the trailer box is hidden and the selected trailer is forced to 0.
	 */
	public static final String TRUCK_ONLY = "DefectReportForm.TruckOnly";
	/**
	 * When true the truck's defect names are not fetched, and validation requires a trailer.
	 */
	public static final String TRAILER_ONLY = "DefectReportForm.TrailerOnly";
	/**
	 * Starting trailer for a new report; when absent it falls back to Global's current trailer.
	 */
	public static final String TRAILER_ID = "DefectReportForm.TrailerId";
	public static final String TRAILER_CHANGED = "DefectReportForm.TrailerChanged";

	private EditText txtDateTime;
	private TextView txtTruck;
	private AutoCompleteTextView cboTrailer;
	private EditText txtOdometer;
	private EditText txtDriverName;
	private LinearLayout llItems;
	private Button btnSignature;
	private Button btnAttachments;
	private Button btnSave;
	private Context mContext;

	private TrailerDataTable mdtTrailer;
	/**
	 * Paired with marrComments: index i of one list is the check box or comment box of the same
	 * defect name.
	 */
	private final ArrayList<CheckBox> marrItems = new ArrayList<>();
	private final ArrayList<EditText> marrComments = new ArrayList<>();
	/**
	 * Names offered for the truck's type and for the trailer's type; at save they set each
	 * defect's truck and trailer flags, so a name in both sets gets both flags.
	 */
	private final Set<String> mTruckNames = new HashSet<>();
	private final Set<String> mTrailerNames = new HashSet<>();
	private Calendar mCalendar;
	private boolean mblnTruckOnly;
	private boolean mblnTrailerOnly;
	/**
	 * Set only by displayReport; it disables the signature pad, hides save and attachments, and
	 * suppresses the discard prompt.
	 */
	private boolean mblnReadOnly;
	/**
	 * Set by any tick, typed text, trailer choice or new signature.
	 */
	private boolean mblnEditMode;
	private int mintTruckID;
	private int mintSelectedTrailer;
	/**
	 * Signature bytes, null until a signature comes back from SignatureForm; saving refuses to run
	 * while it is null.
	 */
	private byte[] mbytBlob = null;
	/**
	 * Null until AttachmentManagerForm returns a list.
	 */
	private ArrayList<AttachmentManagerForm.BlobItem> marrBlobs = null;

	@Override
	public void setContentView()
	{
		setContentView(R.layout.f_defectreport);
	}

	@Override
	protected void setControlReferences()
	{
		txtDateTime = findViewById(R.id.txt_defectreport_datetime);
		txtTruck = findViewById(R.id.txt_defectreport_truck);
		cboTrailer = findViewById(R.id.cbo_defectreport_trailer);
		txtOdometer = findViewById(R.id.txt_defectreport_odometer);
		txtDriverName = findViewById(R.id.txt_defectreport_driver_name);
		llItems = findViewById(R.id.ll_defectreport_items);
		btnSignature = findViewById(R.id.btn_defectreport_signature);
		btnAttachments = findViewById(R.id.btn_defectreport_attachments);
		btnSave = findViewById(R.id.btn_defectreport_save);
	}

	@Override
	public void setupEventHandlers()
	{
		setupTextChangedEventHandler(txtOdometer);
		setupItemSelectedEventHandler(cboTrailer);
		setupButtonClickEventHandler(R.id.btn_defectreport_signature);
		setupButtonClickEventHandler(R.id.btn_defectreport_attachments);
		setupButtonClickEventHandler(R.id.btn_defectreport_save);
	}

	@Override
	public void initialize(Bundle savedInstanceState)
	{
		mContext = this;
		mCalendar = Calendar.getInstance();
		mdtTrailer = new TrailerDataTable(this);
		mdtTrailer.fillSorted("TrailerName_tx ASC");
		// The drop-down lists the trailer names in the order the sort above gives them.
		cboTrailer.setAdapter(new ArrayAdapter<General.SpinnerItem>(this, android.R.layout.simple_dropdown_item_1line, mdtTrailer.getTrailerNameSpinnerItemArray()));

		Intent intent = getIntent();
		int intDefectReportID = intent.getIntExtra(DEFECT_ID, 0);
		if (intDefectReportID > 0)
		{
			displayReport(intDefectReportID);
		}
		else
		{
			mblnTruckOnly = intent.getBooleanExtra(TRUCK_ONLY, false);
			mblnTrailerOnly = intent.getBooleanExtra(TRAILER_ONLY, false);
			mintTruckID = Global.getTruckID(this);
			// Truck-only forces 0 here, whatever TRAILER_ID holds.
			mintSelectedTrailer = mblnTruckOnly ? 0 : intent.getIntExtra(TRAILER_ID, Global.getTrailer(this));
			displayData(Global.getUserID(this), mintSelectedTrailer, TruckDataTable.getLastOdo(this, mintTruckID));
			// The trailer just chosen on the job is the one checked.
			if (intent.getBooleanExtra(TRAILER_CHANGED, false))
				cboTrailer.setEnabled(false);
			// Runs only for a new report, never when viewing a stored one.
			startTimesheet();
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Reset last because filling the screen can set it, for example setChecked in
		// displayReport fires the check listener; without this a viewed or freshly opened report
		// would count as edited.
		mblnEditMode = false;
	}

	/**
	 * With the option on and no time sheet running, starting a report starts the time sheet.
	 */
	private void startTimesheet()
	{
		ISystemOptionRepository options = new SystemOptionRepository();
		ITimesheetRepository timesheet = new TimesheetRepository();
		if (options.GetBooleanValue(this, Global.Start_Timesheet_On_Defect_Report_Start) && !timesheet.IsTimesheetStarted(this))
			timesheet.StartTimesheet(this);
	}

	private void displayData(int intDriverID, int intTrailerID, int intOdo)
	{
		// Shows the time the screen opened; the saved time is taken again at save, so the two can
		// differ.
		txtDateTime.setText(General.dateFormat(this).format(mCalendar.getTime()) + " " + General.timeFormat(this).format(mCalendar.getTime()));
		txtTruck.setText(TruckDataTable.getRegistrationNumber(this, mintTruckID));

		TrailerDataTable.TrailerDataRow trailer = mdtTrailer.getRowById(intTrailerID);
		// A trailer id of 0, or one not in the table, leaves the box empty.
		cboTrailer.setText(trailer == null ? "" : trailer.getTrailerName());
		if (mblnTruckOnly)
			cboTrailer.setVisibility(View.GONE);

		// A reading of 0 or less leaves the field empty, so the driver must type one before
		// validation passes.
		if (intOdo > 0)
			txtOdometer.setText(Integer.valueOf(intOdo).toString());

		DriverDataTable dtDriver = new DriverDataTable(this);
		dtDriver.fill(intDriverID);
		// With several rows the last one's login is shown; with none the field stays empty.
		for (DriverDataTable.DriverDataRow dr : dtDriver.getRows())
			txtDriverName.setText(dr.getDeviceLogin());

		btnSignature.setText(getString(mbytBlob == null ? R.string.Get_Signature : R.string.View_Signature));
		// Needs mintTruckID and mintSelectedTrailer set beforehand, as the checklist is built from
		// their types.
		setupChecklist();
	}

	/**
	 * Builds one check box and comment per defect name of the truck's type and/or the trailer's
	 * type. A name linked to neither type is on both lists.
	 */
	private void setupChecklist()
	{
		// Cleared first because this runs again on each trailer change; without it items and name
		// sets would pile up.
		llItems.removeAllViews();
		marrItems.clear();
		marrComments.clear();
		mTruckNames.clear();
		mTrailerNames.clear();

		TruckDataTable dtTruck = new TruckDataTable(this);
		dtTruck.fill(mintTruckID);
		TruckDataTable.TruckDataRow truck = dtTruck.getRowById(mintTruckID);
		// An unknown truck gives type 0.
		int intTruckType = truck == null ? 0 : truck.getTruckType();
		TrailerDataTable.TrailerDataRow trailer = mdtTrailer.getRowById(mintSelectedTrailer);
		int intTrailerType = trailer == null ? 0 : trailer.getTrailerType();

		DefectNameDataTable dtNames = new DefectNameDataTable(this);
		if (!mblnTrailerOnly)
		{
			dtNames.retrieveTruckDefectNamesOrderByName(intTruckType);
			for (DefectNameDataTable.DefectNameDataRow dr : dtNames.getRows())
				mTruckNames.add(dr.getName());
		}
		// Trailer names are fetched only when the selected trailer id matches a row.
		if (!mblnTruckOnly && trailer != null)
		{
			DefectNameDataTable dtTrailerNames = new DefectNameDataTable(this);
			dtTrailerNames.retrieveTrailerDefectNamesOrderByName(intTrailerType);
			for (DefectNameDataTable.DefectNameDataRow dr : dtTrailerNames.getRows())
				mTrailerNames.add(dr.getName());
			// With no truck names the checklist comes from the trailer list alone.
			if (mTruckNames.isEmpty())
				dtNames = dtTrailerNames;
		}
		// When both sets have names, one combined query gives the checklist, while the two sets
		// still decide each defect's flags at save.
		if (!mTruckNames.isEmpty() && !mTrailerNames.isEmpty())
		{
			dtNames = new DefectNameDataTable(this);
			dtNames.retrieveTruckAndTrailerDefectNamesOrderByName(intTrailerType, intTruckType);
		}

		for (DefectNameDataTable.DefectNameDataRow dr : dtNames.getRows())
		{
			final CheckBox chkItem = new CheckBox(this);
			chkItem.setText(dr.getName());
			final EditText txtComment = new EditText(this);
			txtComment.setHint(R.string.Comment);
			// The comment box stays hidden until its item is ticked.
			txtComment.setVisibility(View.GONE);
			chkItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					txtComment.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					// Unticking also counts as an edit.
					mblnEditMode = true;
				}
			});
			setupTextChangedEventHandler(txtComment);
			llItems.addView(chkItem);
			llItems.addView(txtComment);
			// Both lists are appended together so their indexes stay paired.
			marrItems.add(chkItem);
			marrComments.add(txtComment);
		}
	}

	/**
	 * Shows a stored report, read only: each checklist item is ticked where the report holds a
	 * defect of that name.
	 */
	private void displayReport(int intDefectReportID)
	{
		mblnReadOnly = true;
		DefectReportDataSet dataSet = new DefectReportDataSet(this);
		dataSet.defectReport.fill(intDefectReportID);
		DefectReportDataSet.DefectReportDataTable.DefectReportDataRow report = dataSet.defectReport.getRowById(intDefectReportID);
		// With no stored report of that id the screen closes at once.
		if (report == null)
		{
			finish();
			return;
		}
		dataSet.defect.fillByDefectReport(intDefectReportID);

		mintTruckID = report.getTruckId();
		mintSelectedTrailer = report.getTrailerId();
		// A report stored with trailer 0 is shown as truck-only, which hides the trailer box.
		mblnTruckOnly = mintSelectedTrailer == 0;
		// Set before displayData so the button reads View Signature.
		mbytBlob = report.getDriverSignature();
		displayData(report.getDriverId(), mintSelectedTrailer, report.getOdometer());
		try
		{
			// Replaces the opening time with the stored check time; if parsing fails the opening
			// time stays shown.
			txtDateTime.setText(General.getShortDate(this, report.getDateTimeChecked()) + " " + General.getTime(this, report.getDateTimeChecked()));
		} catch (ParseException e)
		{
			e.printStackTrace();
		}

		for (int i = 0; i < marrItems.size(); i++)
		{
			CheckBox chkItem = marrItems.get(i);
			// Matched by name against today's checklist, so a stored defect whose name is no
			// longer listed for the type is not shown.
			DefectReportDataSet.DefectDataTable.DefectDataRow defect = dataSet.defect.getRowByReportAndName(intDefectReportID, chkItem.getText().toString());
			if (defect != null)
			{
				// Fires the check listener, which also shows the comment box.
				chkItem.setChecked(true);
				marrComments.get(i).setText(defect.getComment());
			}
			chkItem.setEnabled(false);
			marrComments.get(i).setEnabled(false);
		}
		cboTrailer.setEnabled(false);
		txtOdometer.setEnabled(false);
		btnAttachments.setVisibility(View.GONE);
		btnSave.setVisibility(View.GONE);
	}

	@Override
	protected void onSelectedItemChanged(AutoCompleteTextView cboTarget)
	{
		// Typed text with no matching trailer name gives trailer 0.
		TrailerDataTable.TrailerDataRow dr = mdtTrailer.getRowByTrailerName(cboTrailer.getText().toString());
		int intTrailer = dr == null ? 0 : dr.getID();
		// Rebuilds only on a real change, since a rebuild discards every tick and comment.
		if (intTrailer != mintSelectedTrailer)
		{
			mintSelectedTrailer = intTrailer;
			setupChecklist();
		}
		mblnEditMode = true;
	}

	@Override
	public void onTextChanged(EditText edt)
	{
		mblnEditMode = true;
	}

	@Override
	public void onButtonClicked(int viewId)
	{
		Intent intent;
		switch (viewId)
		{
			case R.id.btn_defectreport_signature:
				intent = new Intent(this, SignatureForm.class);
				if (mbytBlob != null)
					intent.putExtra("BLOB", mbytBlob);
				// The signature pad is editable only for a new report.
				intent.putExtra("ENABLED", !mblnReadOnly);
				startActivityForResult(intent, Global.ACT_SIGNATURE_FORM);
				break;
			case R.id.btn_defectreport_attachments:
				intent = new Intent(this, AttachmentManagerForm.class);
				// Passes the current list so earlier attachments reappear; it is null on the first
				// open.
				intent.putExtra("ArrayList", marrBlobs);
				intent.putExtra("AllowAdd", true);
				intent.putExtra("AllowDelete", true);
				intent.putExtra("AllowCamera", true);
				startActivityForResult(intent, Global.ACT_ATTACHMENT);
				break;
			case R.id.btn_defectreport_save:
				// The report is written only after every check passes; if the write fails the
				// screen stays open with the entries kept.
				if (validateDefectReport())
				{
					if (saveDefectReport())
					{
						General.shout(this, getString(R.string.Defect_Report_successfully_saved));
						setResult(RESULT_OK);
						finish();
					} else
						General.shout(this, getString(R.string.Defect_Report_failed_to_save));
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled child screen that sends no data changes nothing.
		if (data == null || data.getExtras() == null)
			return;

		// Attachments are matched by request code, while a signature is matched by the result code
		// SignatureForm returns.
		if (requestCode == Global.ACT_ATTACHMENT && data.getExtras().containsKey("ArrayList"))
		{
			marrBlobs = data.getExtras().getParcelableArrayList("ArrayList");
			// For example, two attachments label the button Attach (2).
			if (marrBlobs.size() > 0)
				btnAttachments.setText(getString(R.string.Attach) + " (" + marrBlobs.size() + ")");
			else
				btnAttachments.setText(getString(R.string.Attach));
		}

		if (resultCode == Global.RES_SIGNATURE_TAKEN && data.getExtras().containsKey("BLOB"))
		{
			mbytBlob = data.getExtras().getByteArray("BLOB");
			btnSignature.setText(getString(R.string.View_Signature));
			mblnEditMode = true;
		}
	}

	@Override
	public void onBackPressed()
	{
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Only Yes closes the screen; No just dismisses the dialog.
				if (which == DialogInterface.BUTTON_POSITIVE)
					finish();
			}
		};
		// The discard prompt appears only for a new report that has been edited.
		if (mblnEditMode && !mblnReadOnly)
			new AlertDialog.Builder(this).setMessage(getString(R.string.Are_you_sure_you_want_to_discard_changes) + "?").setPositiveButton(getString(R.string.Yes),
					onClickListener).setNegativeButton(getString(R.string.No), onClickListener).show();
		else
			finish();
	}

	/**
	 * Checks run in this order, and only the first failure is shown.
	 */
	private boolean validateDefectReport()
	{
		if (mblnTrailerOnly && mintSelectedTrailer == 0)
		{
			General.shout(this, getString(R.string.A_trailer_has_not_been_specified));
			cboTrailer.requestFocus();
			return false;
		}
		// Only empty text fails; the saved value is parsed with 0 as the fallback.
		if (txtOdometer.getText().toString().equals(""))
		{
			General.shout(this, getString(R.string.An_odometer_reading_has_not_been_specified));
			txtOdometer.requestFocus();
			return false;
		}
		if (mbytBlob == null)
		{
			General.shout(this, getString(R.string.A_signature_has_not_been_entered));
			return false;
		}
		for (int i = 0; i < marrItems.size(); i++)
		{
			// Only ticked items need a comment; the first ticked item without one gets focus.
			if (marrItems.get(i).isChecked() && marrComments.get(i).getText().toString().equals(""))
			{
				General.shout(this, getString(R.string.A_comment_has_not_been_entered_for_defect) + " '" + marrItems.get(i).getText() + "'.");
				marrComments.get(i).requestFocus();
				return false;
			}
		}
		return true;
	}

	private boolean saveDefectReport()
	{
		DefectReportDataSet dataSet = new DefectReportDataSet(this);

		DefectReportDataSet.DefectReportDataTable.DefectReportDataRow row = dataSet.defectReport.newRow();
		// The stored time is taken here, at save, rather than the time shown on screen.
		row.setDateTimeChecked(Global.dbDateFormat.format(Calendar.getInstance().getTime()));
		row.setDriverId(Global.getUserID(mContext));
		row.setTruckId(mintTruckID);
		row.setTrailerId(mintSelectedTrailer);
		row.setOdometer(General.tryParseInt(txtOdometer.getText().toString(), 0));
		row.setDriverSignature(mbytBlob);
		row.setProcessedDateTime("");
		row.setAdHoc(false);
		dataSet.defectReport.addRow(row);

		DefectReportDataSet.DefectDataTable.DefectDataRow firstDefect = null;
		for (int i = 0; i < marrItems.size(); i++)
		{
			if (!marrItems.get(i).isChecked())
				continue;
			String strName = marrItems.get(i).getText().toString();
			DefectReportDataSet.DefectDataTable.DefectDataRow defectRow = dataSet.defect.newRow();
			defectRow.setDefectReportId(row.getID());
			defectRow.setName(strName);
			defectRow.setComment(marrComments.get(i).getText().toString());
			// For example, a name in both sets is stored with both flags true; in truck-only mode
			// the trailer set is empty, so the trailer flag is false.
			defectRow.setTruck(mTruckNames.contains(strName));
			defectRow.setTrailer(mTrailerNames.contains(strName));
			dataSet.defect.addRow(defectRow);
			if (firstDefect == null)
				firstDefect = defectRow;
		}
		// True only when no item was ticked, which marks the report as having no defects.
		row.setNullDefects(firstDefect == null);

		// The report and all its defect rows are written by this single call.
		boolean blnResult = dataSet.update();

		// Attachments are linked to the first defect, as the report's defects carry its blobs.
		if (blnResult && firstDefect != null && marrBlobs != null)
		{
			for (AttachmentManagerForm.BlobItem bi : marrBlobs)
			{
				// Each blob is read back by its id; a missing row is skipped, though update still
				// runs for it.
				BlobDataTable table = new BlobDataTable(mContext);
				table.fill(bi.getId());
				BlobDataTable.BlobDataRow bdr = table.getRowById(bi.getId());
				if (bdr != null)
				{
					bdr.setDefectID(firstDefect.getID());
					bdr.setEditMode(ecsEditMode.CHANGED);
				}
				table.update();
			}
		}

		// After a save with a trailer, that trailer becomes current for the started job and for
		// Global.
		if (blnResult && mintSelectedTrailer > 0)
		{
			AssignmentDataSet.setStartedAssignmentTrailerIDs(this, mintSelectedTrailer);
			Global.setTrailer(this, mintSelectedTrailer);
		}

		if (blnResult)
		{
			// Saved as the truck's last reading so the next report starts with it filled in.
			TruckDataTable.setLastOdo(mContext, mintTruckID, General.tryParseInt(txtOdometer.getText().toString(), 0));
			new DefectReportExtender(this).sendDefectReportAsync();
		}

		return blnResult;
	}

	/**
	 * Shows a toast with the outcome of the background send.
	 */
	private void sendDefectReportAsyncCompleted(Boolean result)
	{
		if (result)
			shout(getString(R.string.Defect_report_sent));
		else
			shout(getString(R.string.Defect_Report_sending_failed_Will_retry_later));
	}

	private class DefectReportExtender extends DefectReport
	{
		public DefectReportExtender(Context context)
		{
			super(context);
		}

		@Override
		protected void onSendDefectReportAsyncComplete(Boolean result)
		{
			// Passes the send's result to the form so it can show the toast.
			DefectReportForm.this.sendDefectReportAsyncCompleted(result);
		}

		public void sendDefectReportAsync()
		{
			// No new send starts while Global.pushingDefectReport is set, and no toast follows.
			if (!Global.pushingDefectReport)
				new DefectReport.SendDefectReportAsync().execute();
		}
	}
}
