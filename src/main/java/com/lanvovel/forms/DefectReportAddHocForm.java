/*
 * Runs the screen for an ad hoc defect report: the user picks a truck, picks a trailer or ticks
 * solo, enters an odometer reading, one defect with a comment and truck/trailer flags, a signature
 * and optional attachments. Text watchers and listeners keep the selected truck and trailer IDs
 * and the edited flag in step with the inputs. On save, validateDefect checks the inputs in a
 * fixed order and saveDefect writes one report row and one defect row. It then relinks the
 * attachment blobs, updates the trailer assignment and last odometer, and starts an asynchronous
 * send. Form state goes into a Bundle through saveDefect(Bundle) and comes back through
 * displayData(Bundle), using the key constants below.
 */
package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.BlobDataTable;
import com.lanvovel.dataobjects.DefectNameDataTable;
import com.lanvovel.dataobjects.DefectReportDataSet;
import com.lanvovel.dataobjects.DriverDataTable;
import com.lanvovel.dataobjects.TrailerDataTable;
import com.lanvovel.dataobjects.TruckDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.server.DefectReport;
import com.lanvovel.widgets.ComboBox;

import fargosystems.otg.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class DefectReportAddHocForm extends Form
{
	public static final String DEFECT_ID = "DefectID";
	
	/**
	 * Bundle keys shared by saveDefect(Bundle), which writes them, and displayData(Bundle), which
	 * reads them back; a key written by one must be read under the same name by the other.
	 */
	private final static String TRUCK = "Truck";
	private final static String SOLO = "Solo";
	private final static String TRAILER = "Trailer";
	private final static String ODOMETER = "Odometer";
	private final static String DATETIMECHECKED = "DateTimeChecked";
	private final static String DEFECTNAME = "DefectName";
	private final static String DEFECTCOMMENT = "DefectComment";
	private final static String DEFECTTRUCK = "DefectTruck";
	private final static String DEFECTTRAILER = "DefectTrailer";
	private final static String SIGNATURE = "Signature";
	private final static String ATTACHMENTS = "Attachments";

	private EditText txtDateTime;
	private AutoCompleteTextView cboTruck;
	private AutoCompleteTextView cboTrailer;
	private Calendar mCalendar;
	private EditText txtOdometer;
	private CheckBox chkSolo;
	private Spinner cboDefect;
	private EditText txtComment;
	private CheckBox chkTruck;
	private CheckBox chkTrailer;
	private Context mContext;
	private Button btnAttachments;
	private Button btnSignature;
	private EditText txtDriverName;

	private TruckDataTable mdtTruck;
	private TrailerDataTable mdtTrailer;
	private DefectNameDataTable mdtDefectName;
    /**
     * Set true by any user change and read by onBackPressed to decide whether to ask before
     * discarding; initialize resets it after filling the form.
     */
    private boolean mblnEditMode;
    /**
     * Last defect spinner position seen by DefectCombo; starting at 0 means a selection callback
     * for position 0 does not mark the form as edited.
     */
    private int mintDefectIndex;
    /**
     * ID of the truck whose registration exactly matches cboTruck's text, or 0; the trailer ID
     * below works the same way, and save and validation read these rather than the text.
     */
    private int mintSelectedTruck;
    private int mintSelectedTrailer;
	/**
	 * Signature bytes returned by SignatureForm; null until a signature is taken, and
	 * validateDefect refuses to save while it is null.
	 */
	private byte[] mbytBlob = null;
	/**
	 * Attachment list returned by AttachmentManagerForm or restored from the Bundle; null when
	 * neither has happened.
	 */
	private ArrayList<AttachmentManagerForm.BlobItem> marrBlobs = null;

	@Override
	public void setupEventHandlers()
	{
        chkSolo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Solo turns off and empties the trailer input and clears the trailer-defect box,
                // so a solo report is neither saved with nor marked against a trailer.
                if (isChecked)
                {
                    cboTrailer.setEnabled(false);
                    cboTrailer.setText("");
                    chkTrailer.setEnabled(false);
                    chkTrailer.setChecked(false);
                } else
                {
                    cboTrailer.setEnabled(true);
                    chkTrailer.setEnabled(true);
                }
                // Set in both branches, so toggling solo back and forth still counts as an edit.
                mblnEditMode = true;
            }
        });

        // Odometer edits reach the onTextChanged(EditText) override below, which only marks the
        // form as edited.
        setupTextChangedEventHandler(txtOdometer);
		// All three buttons are dispatched by viewId in onButtonClicked.
		setupButtonClickEventHandler(R.id.btn_defectreportaddhoc_save);
		setupButtonClickEventHandler(R.id.btn_defectreportaddhoc_attachments);
		setupButtonClickEventHandler(R.id.btn_defectreportaddhoc_signature);
		cboTruck.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
				TruckDataTable.TruckDataRow dr = mdtTruck.getRowByRegistrationNumber(cboTruck.getText().toString());
				// Any text that is not an exact registration, including partial typing, gives 0,
				// which validateDefect rejects.
				mintSelectedTruck = (dr == null ? 0 : dr.getID());
				mblnEditMode = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

		});
		// After the first touch the dropdown suggests registrations from one typed character;
		// returning false lets the touch go on to normal focus and cursor handling.
		cboTruck.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				cboTruck.setThreshold(1);
				return false;
			}
		});
        cboTrailer.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
                // Same exact-name lookup as the truck; 0 here is accepted by validateDefect only
                // while solo is ticked.
                TrailerDataTable.TrailerDataRow dr = mdtTrailer.getRowByTrailerName(cboTrailer.getText().toString());
                mintSelectedTrailer = (dr == null ? 0 : dr.getID());
                mblnEditMode = true;

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }

        });
	}

	@Override
	public void onTextChanged(EditText edt)
	{
		mblnEditMode = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Writes the current inputs so displayData(Bundle) can rebuild the form after recreation.
		saveDefect(outState);
	}
	
	@Override
	public void onButtonClicked(int viewId)
	{

		android.content.Intent intent;
		switch (viewId)
		{
			case R.id.btn_defectreportaddhoc_signature:
				onSignatureClicked();
				break;
			case R.id.btn_defectreportaddhoc_attachments:
				// Passes the current list, possibly null, and allows add, delete and camera; the
				// edited list comes back in onActivityResult under the same "ArrayList" key.
				intent = new Intent(this, AttachmentManagerForm.class);
				intent.putExtra("ArrayList", marrBlobs);
				intent.putExtra("AllowAdd", true);
				intent.putExtra("AllowDelete", true);
				intent.putExtra("AllowCamera", true);

				startActivityForResult(intent, Global.ACT_ATTACHMENT);
				break;
			case R.id.btn_defectreportaddhoc_save:
				// A failed check keeps the form open and marked edited so back still prompts; a
				// failed save shows a message and also leaves the form open.
				if (validateDefect())
                {
                    if (saveDefect())
                    {
                        General.shout(this, getString(R.string.Defect_Report_successfully_saved));
                        finish();
                    } else
                        General.shout(this, getString(R.string.Defect_Report_failed_to_save));
                } else
                    mblnEditMode = true;
				break;
		}
	}

	private void onSignatureClicked()
	{
		// Any existing signature is sent along so the signature form can show it; the new one
		// comes back as "BLOB".
		Intent intent = new Intent(this, SignatureForm.class);
		if (mbytBlob != null)
			intent.putExtra("BLOB", mbytBlob);
		intent.putExtra("ENABLED", true);
		startActivityForResult(intent, Global.ACT_SIGNATURE_FORM);
	}
	
	@Override
	protected void setControlReferences()
	{
		txtDateTime = findViewById(R.id.txt_defectreportaddhoc_datetime);
		cboTruck = findViewById(R.id.cbo_defectreportaddhoc_truck);
		cboTrailer = findViewById(R.id.cbo_defectreportaddhoc_trailer);

		// Captured when the controls are bound; this instant becomes the saved check time unless a
		// restored time replaces it.
		mCalendar = Calendar.getInstance();

		txtOdometer = findViewById(R.id.txt_defectreportaddhoc_odometer);
		chkSolo = findViewById(R.id.chk_defectreportaddhoc_solo);
		cboDefect = findViewById(R.id.cbo_defectreportaddhoc_defectname);
		txtComment = findViewById(R.id.txt_defectreportaddhoc_comments);
		chkTruck = findViewById(R.id.chk_defectreportaddhoc_truck);
		chkTrailer = findViewById(R.id.chk_defectreportaddhoc_trailer);
		btnAttachments = findViewById(R.id.btn_defectreportaddhoc_attachments);
		txtDriverName = findViewById(R.id.txt_defectreport_driver_name);
		btnSignature = (Button) findViewById(R.id.btn_defectreportaddhoc_signature);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		// ACT_ATTACHMENT matches the attachment manager started in onButtonClicked.
		if (requestCode == Global.ACT_ATTACHMENT && data.getExtras().containsKey("ArrayList"))
        {
			this.marrBlobs = data.getExtras().getParcelableArrayList("ArrayList");
			// The label carries the count, for example three attachments give the Attach text
			// followed by " (3)".
			if (this.marrBlobs.size() > 0)
				this.btnAttachments.setText(getString(R.string.Attach)+" ("+Integer.valueOf(this.marrBlobs.size()).toString()+")");
			else
				this.btnAttachments.setText(getString(R.string.Attach));
		}

		// The signature result is matched on result code RES_SIGNATURE_TAKEN, not on request code ACT_SIGNATURE_FORM.
		if (resultCode == Global.RES_SIGNATURE_TAKEN && data.getExtras().containsKey("BLOB"))
		{
			mbytBlob = data.getExtras().getByteArray("BLOB");
			btnSignature.setText(getString(R.string.View_Signature));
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
				if (which == DialogInterface.BUTTON_POSITIVE)
					finish();
			}
		};
		// Leaves at once when nothing was changed; otherwise only the Yes button finishes.
		if (mblnEditMode)
			new AlertDialog.Builder(this).setMessage(getString(R.string.Are_you_sure_you_want_to_discard_changes)+"?").setPositiveButton(getString(R.string.Yes),
					onClickListener).setNegativeButton(getString(R.string.No), onClickListener).show();
		else
			finish();
	}

	@Override
	public void setContentView()
	{
		setRefreshInProgress(true);
		setContentView(R.layout.f_defectreportaddhoc);
		setRefreshInProgress(false);
	}
	
	@Override
	public void initialize(Bundle savedInstanceState)
	{
        // Must run before displayData, because both displayData overloads look up rows in mdtTruck
        // and mdtTrailer and the restore sets the defect spinner by ID.
        setupSpinners();
        mContext = this;
		
		if (savedInstanceState != null) 
			displayData(savedInstanceState);
		else
			displayData();

		// Keeps the soft keyboard hidden when the form opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Filling the form with setText and setChecked fires the watchers and the solo listener,
        // which set the flag; clearing it here keeps back from prompting on an untouched form.
        mblnEditMode = false;
	}

    private void setupSpinners()
    {
        mdtTruck = new TruckDataTable(this);
        // Registrations are sorted ascending for the dropdown; the trailer and defect tables below
        // are sorted by name the same way.
        mdtTruck.fillSorted("RegistrationNumber_tx ASC");
        General.SpinnerItem[] arrTruck = mdtTruck.getRegistrationSpinnerItemArray();
        cboTruck.setAdapter(new ArrayAdapter<General.SpinnerItem>(this, android.R.layout.simple_dropdown_item_1line, arrTruck));

        mdtTrailer = new TrailerDataTable(this);
        mdtTrailer.fillSorted("TrailerName_tx ASC");
        General.SpinnerItem[] arrTrailer = mdtTrailer.getTrailerNameSpinnerItemArray();
        cboTrailer.setAdapter(new ArrayAdapter<General.SpinnerItem>(this, android.R.layout.simple_dropdown_item_1line, arrTrailer));

        mdtDefectName = new DefectNameDataTable(this);
        mdtDefectName.fillSorted("Name_tx ASC");
        General.SpinnerItem[] arrDefectName = mdtDefectName.getDefectNameSpinnerItemArray();
        // Wrapping the spinner lets itemSelected below track the defect choice.
        new DefectCombo(this, cboDefect, arrDefectName);
    }

    private void displayData()
	{
		txtDateTime.setText(General.dateFormat(this).format(mCalendar.getTime()) + " " + General.timeFormat(this).format(mCalendar.getTime()));
		
		// Prefills the stored truck; setting its text fires the truck watcher, which sets
		// mintSelectedTruck. The odometer is only prefilled when the last reading is above 0.
		int intTruckID = Global.getTruckID(mContext);
		if (intTruckID > 0)
		{
			TruckDataTable.TruckDataRow dr = mdtTruck.getRowById(intTruckID);
			cboTruck.setText(dr == null ? "" : dr.getRegistrationNumber());
			int intOdo = TruckDataTable.getLastOdo(mContext, intTruckID);
			if (intOdo > 0)
				txtOdometer.setText(Integer.valueOf(intOdo).toString());
		}
		
		DriverDataTable dtDriver = new DriverDataTable(this);
		dtDriver.fill(Global.getUserID(mContext));
		// Each row overwrites the field, so with several rows the last row's login is shown.
		for (DriverDataTable.DriverDataRow dr : dtDriver.getRows()) {
			txtDriverName.setText(dr.getDeviceLogin());
		}

		btnSignature.setText(getString(R.string.Get_Signature));
	}
	
	private void displayData(Bundle savedInstanceState)
	{
		if (savedInstanceState.containsKey(TRUCK))
		{
			// The saved value is an ID; it is turned back into registration text, and the watcher
			// then recomputes mintSelectedTruck from that text.
			TruckDataTable.TruckDataRow dr = mdtTruck.getRowById(savedInstanceState.getInt(TRUCK));
			cboTruck.setText(dr == null ? "" : dr.getRegistrationNumber());
		}
		// Solo is restored before the trailer, so the listener's clearing of the trailer text
		// cannot wipe the restored trailer name.
		if (savedInstanceState.containsKey(SOLO))
			chkSolo.setChecked(savedInstanceState.getBoolean(SOLO));
		
		if (savedInstanceState.containsKey(TRAILER))
		{
			TrailerDataTable.TrailerDataRow dr = mdtTrailer.getRowById(savedInstanceState.getInt(TRAILER));
			cboTrailer.setText(dr == null ? "" : dr.getTrailerName());
		}
		if (savedInstanceState.containsKey(ODOMETER))
			txtOdometer.setText(savedInstanceState.getString(ODOMETER));
		
		if (savedInstanceState.containsKey(DATETIMECHECKED))
		{
			String strDateTimeChecked = savedInstanceState.getString(DATETIMECHECKED);
			try
			{
				txtDateTime.setText(General.getShortDate(this, strDateTimeChecked)+" "+General.getTime(this, strDateTimeChecked));
				// If parsing fails, the stack trace is printed and mCalendar keeps the time set
				// when the controls were bound.
				mCalendar.setTime(Global.dbDateFormat.parse(strDateTimeChecked));
			} catch (ParseException e)
			{
				e.printStackTrace();
			}
		}

		if (savedInstanceState.containsKey(DEFECTNAME))
			General.setSpinnerPositionByID(cboDefect, savedInstanceState.getLong(DEFECTNAME));
		
		if (savedInstanceState.containsKey(DEFECTCOMMENT))
			txtComment.setText(savedInstanceState.getString(DEFECTCOMMENT));
		
		if (savedInstanceState.containsKey(DEFECTTRUCK))
			chkTruck.setChecked(savedInstanceState.getBoolean(DEFECTTRUCK));
		
		if (savedInstanceState.containsKey(DEFECTTRAILER))
			chkTrailer.setChecked(savedInstanceState.getBoolean(DEFECTTRAILER));
		
		// The key is absent when no signature was saved, leaving mbytBlob null and the button
		// label from the layout.
		if (savedInstanceState.containsKey(SIGNATURE))
		{
			mbytBlob = savedInstanceState.getByteArray(SIGNATURE);
			btnSignature.setText(getString(mbytBlob == null ? R.string.Get_Signature : R.string.View_Signature));
		}
		// Null when no attachments were saved; the button then keeps its plain label.
		marrBlobs = savedInstanceState.getParcelableArrayList(ATTACHMENTS);
		if (marrBlobs != null && marrBlobs.size() > 0)
			btnAttachments.setText(getString(R.string.Attach)+" ("+Integer.valueOf(marrBlobs.size()).toString()+")");
		DriverDataTable dtDriver = new DriverDataTable(this);
		dtDriver.fill(Global.getUserID(mContext));
		for (DriverDataTable.DriverDataRow dr : dtDriver.getRows()) {
			txtDriverName.setText(dr.getDeviceLogin());
		}
	}
	
	private boolean saveDefect()
	{
		// Builds a new data set holding one report row and one defect row, written together by
		// update().
		DefectReportDataSet dataSet = new DefectReportDataSet(this);

		DefectReportDataSet.DefectReportDataTable.DefectReportDataRow row = dataSet.defectReport.newRow();
		// The check time comes from mCalendar, which is set when the controls are bound (or to the
		// restored time), not the moment of saving.
		row.setDateTimeChecked(Global.dbDateFormat.format(mCalendar.getTime()));
		row.setDriverId(Global.getUserID(mContext));
		row.setTruckId(mintSelectedTruck);
		row.setTrailerId(mintSelectedTrailer);
		// Text that tryParseInt cannot parse is stored as 0; validation only rejects an empty
		// field.
		row.setOdometer(General.tryParseInt(txtOdometer.getText().toString(), 0));
		row.setDriverSignature(mbytBlob);
        row.setProcessedDateTime("");
        // The empty processed time and the ad hoc flag mark this report as created from this form.
        row.setAdHoc(true);

        dataSet.defectReport.addRow(row);
		
		DefectReportDataSet.DefectDataTable.DefectDataRow defectRow = dataSet.defect.newRow();
		// The defect row is tied to the report row through the report row's ID.
		defectRow.setDefectReportId(row.getID());
		defectRow.setName(cboDefect.getSelectedItem().toString());
		defectRow.setComment(txtComment.getText().toString());
		defectRow.setTruck(chkTruck.isChecked());
		defectRow.setTrailer(chkTrailer.isChecked());
		
		dataSet.defect.addRow(defectRow);
		
		// The result gates the attachment relinking, the trailer assignment and the last odometer
		// update below.
		boolean blnResult = dataSet.update();

		if (blnResult)
		{
			if (this.marrBlobs != null)
			{
				// Each attachment's blob row is loaded by ID, pointed at the saved defect row and
				// marked CHANGED; a blob row that cannot be found is left alone, though its
				// table's update still runs.
				for(AttachmentManagerForm.BlobItem bi : this.marrBlobs)
				{
					BlobDataTable table = new BlobDataTable(mContext);
					table.fill(bi.getId());
					BlobDataTable.BlobDataRow bdr = table.getRowById(bi.getId());
					if (bdr != null)
					{
						bdr.setDefectID(defectRow.getID());
						bdr.setEditMode(ecsEditMode.CHANGED);
					}
					table.update();
				}
			}
		}

		// Only a real trailer makes it the current trailer for started assignments and the global
		// setting; solo saves skip this.
		if (blnResult && mintSelectedTrailer > 0)
		{
			AssignmentDataSet.setStartedAssignmentTrailerIDs(this, mintSelectedTrailer);
			Global.setTrailer(this, mintSelectedTrailer);
		}



		// The send is started whether or not the local save succeeded; its outcome is reported
		// through sendDefectReportAsyncCompleted.
		new DefectReportExtender(this).sendDefectReportAsync();

		if (blnResult)
		{
			// Records the saved reading as the truck's last odometer, which displayData uses to
			// prefill the next report.
			TruckDataTable.setLastOdo(mContext, mintSelectedTruck, General.tryParseInt(txtOdometer.getText().toString(), 0));
		}

		return blnResult;
	}

	private boolean saveDefect(Bundle outState)
	{
		// IDs are saved rather than the typed text, so only exact matches survive recreation.
		outState.putInt(TRUCK, mintSelectedTruck);
		outState.putInt(TRAILER, mintSelectedTrailer);
		outState.putBoolean(SOLO, chkSolo.isChecked());
		outState.putString(DATETIMECHECKED, Global.dbDateFormat.format(mCalendar.getTime()));
		outState.putString(ODOMETER, txtOdometer.getText().toString());

		outState.putLong(DEFECTNAME, General.getSelectedSpinnerID(cboDefect));
		outState.putString(DEFECTCOMMENT, txtComment.getText().toString());
		outState.putBoolean(DEFECTTRUCK, chkTruck.isChecked());
		outState.putBoolean(DEFECTTRAILER, chkTrailer.isChecked());
		
		// A null or empty signature is not written, so the restore leaves mbytBlob null.
		if (mbytBlob != null && mbytBlob.length > 0)
			outState.putByteArray(SIGNATURE, mbytBlob);
		outState.putParcelableArrayList(ATTACHMENTS, marrBlobs);
		
		return true;
	}
	
	/**
	 * Called from DefectReportExtender when the background send finishes, with true for a sent
	 * report.
	 */
	private void sendDefectReportAsyncCompleted(Boolean result)
	{
		if (result)
			shout(getString(R.string.Defect_report_sent));
		else
			shout(getString(R.string.Defect_Report_sending_failed_Will_retry_later));
	}

    /**
     * Checks the inputs in order; the first failure shows its message, focuses its input where one
     * applies (the signature has none), and returns false. Only when every check passes does it
     * return true.
     */
    private boolean validateDefect()
    {
        if (mintSelectedTruck == 0)
        {
            General.shout(this, getString(R.string.A_valid_truck_has_not_been_selected));
            cboTruck.requestFocus();
        }
        else if (mintSelectedTrailer == 0 & !chkSolo.isChecked())
        {
            General.shout(this, getString(R.string.A_trailer_has_not_been_specified));
            cboTrailer.requestFocus();
        }
        else if (txtOdometer.getText().toString().equals(""))
        {
            General.shout(this, getString(R.string.An_odometer_reading_has_not_been_specified));
            txtOdometer.requestFocus();
        }
        else if (mbytBlob == null)
        {
            General.shout(this, getString(R.string.A_signature_has_not_been_entered));
        }
        else if (General.getSelectedSpinnerID(cboDefect) == -1)
        {
            General.shout(this, getString(R.string.A_defect_name_has_not_been_entered));
            cboDefect.requestFocus();
        }
        else if (txtComment.getText().toString().equals(""))
        {
            General.shout(this, getString(R.string.A_comment_has_not_been_entered_for_defect) + " '" + cboDefect.getSelectedItem().toString() + "'.");
            txtComment.requestFocus();
        }
        else if (!(chkTruck.isChecked() || chkTrailer.isChecked()))
        {
            General.shout(this, getString(R.string.A_truck_or_trailer_has_not_been_set_for_defect) + " '" + cboDefect.getSelectedItem().toString() + "'.");
            chkTruck.requestFocus();
        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Spinner wrapper whose selection callback marks the form as edited.
     */
    private class DefectCombo extends ComboBox
    {
        public DefectCombo(Context Context, Spinner objSpinner, General.SpinnerItem[] arrItems)
        {
            super(Context, objSpinner, arrItems);
        }

        @Override
        public void itemSelected(AdapterView<?> objParent, View objView, int intPosition, long lngID, General.SpinnerItem[] arrItems)
        {
            // Only a change of position on this spinner counts, so repeated callbacks for the same
            // item do not mark an edit.
            if (objParent.getId() == R.id.cbo_defectreportaddhoc_defectname && mintDefectIndex != intPosition)
            {
                mblnEditMode = true;
                mintDefectIndex = intPosition;
            }
        }
    }

    /**
     * Sends the saved report in the background and routes its completion back to this form.
     */
    private class DefectReportExtender extends DefectReport
    {
        public DefectReportExtender(Context context)
        {
            super(context);
        }

        @Override
        protected void onSendDefectReportAsyncComplete(Boolean result)
        {
            DefectReportAddHocForm.this.sendDefectReportAsyncCompleted(result);
        }

        public void sendDefectReportAsync()
        {
            // When Global.pushingDefectReport is set, no new send task is started.
            if (!Global.pushingDefectReport)
                new DefectReport.SendDefectReportAsync().execute();
        }
    }
}
