package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.BlobDataTable;
import com.lanvovel.dataobjects.ecsEditMode;

import fargosystems.otg.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Screen for one assignment's waypoints. It captures the proof of delivery (POD) for the displayed
 * waypoint, saves and sends it, and prints a transport order.
 */
public class JobForm extends Form {
	private Context mContext;
	private boolean mblnSignatureIsPOD;
	private boolean mblnPODChanged;
	private boolean mblnPOD;
	private byte[] mbytBlob;
	private CheckBox mchkSealIntact;
	private AutoCompleteTextView mtxtEmail;
	private EditText mtxtName;
	private EditText mtxtObservations;
	private InputFilter maxOdoLength;
	private Button mcmdDeparted;
	private ViewFlipper mvfWaypoints;
	private int mintAssignmentID;
	private ArrayList<AttachmentManagerForm.BlobItem> marrBlobs;

	private boolean mblnMandatoryPOD;

	private TabHost mTabHost;

	@Override
	public void onSelectedItemChanged(AutoCompleteTextView autoCompleteTextView) {
		// Null can be passed in, so it is ignored rather than dereferenced.
		if (autoCompleteTextView == null) return;
		switch (autoCompleteTextView.getId()){
			case R.id.cbo_job_cargo_general_trailer:
				setAssignmentTrailer(autoCompleteTextView.getText().toString());
				break;
			case R.id.cbo_job_cargo_container_trailer:
				setAssignmentTrailer(autoCompleteTextView.getText().toString());
				break;
		}
	}

	public void printPOD(final ecsPODVariant enmPODVariant, AssignmentDataSet dtAssignment, AssignmentDataSet.AssignmentDataTable.AssignmentDataRow drAssignment, final AssignmentDataSet.TrunkDataTable.TrunkDataRow drTrunk) {
		// Returns when either row is null. Both checks are evaluated, which is harmless because
		// neither has side effects.
		if (drAssignment == null | drTrunk == null) return;

		// The current locale is kept so it can be restored once every label has been read.
		Locale locLast = getResources().getConfiguration().locale;
		// The EN variant forces English resources, so every getString below returns English text
		// until the restore at the end.
		if (enmPODVariant == ecsPODVariant.EN) {
			Locale locNew = new Locale("en");
			Locale.setDefault(locNew);
			Configuration config = new Configuration();
			config.locale = locNew;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

		// Joins the non-empty trimmed voyage fields with "/". For example, vessel "ABC", an empty
		// number and reference "R1" give "ABC/R1". If every field is empty the result is "".
		String strOrderNumbers = "";
		strOrderNumbers += ((drTrunk.getVoyageVessel().trim().equals("")) ? "" : drTrunk.getVoyageVessel().trim() + "/");
		strOrderNumbers += ((drTrunk.getVoyageNumber().trim().equals("")) ? "" : drTrunk.getVoyageNumber().trim() + "/");
		strOrderNumbers += ((drTrunk.getVoyageReference().trim().equals("")) ? "" : drTrunk.getVoyageReference().trim() + "/");
		strOrderNumbers += ((drTrunk.getLineBLNumber().trim().equals("")) ? "" : drTrunk.getLineBLNumber().trim() + "/");
		strOrderNumbers += ((drTrunk.getDischargePortName().trim().equals("")) ? "" : drTrunk.getDischargePortName().trim() + "/");
		strOrderNumbers += ((drTrunk.getFinalDestinationPortName().trim().equals("")) ? "" : drTrunk.getFinalDestinationPortName().trim() + "/");
		if (strOrderNumbers.endsWith("/")) {
			strOrderNumbers = strOrderNumbers.substring(0, strOrderNumbers.lastIndexOf("/"));
		}

		StringBuilder sbPrint = new StringBuilder();
		sbPrint.append(getString(R.string.TRANSPORT_ORDER) + "\n");
		sbPrint.append("---------------\n");
		sbPrint.append("\n");
		sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Trunk_Number, 30, ": ") + drTrunk.getTrunkNumber() + "\n");
		sbPrint.append("\n");
		// Haulage type 7 prints container fields. Every other type prints package fields.
		if (drAssignment.getHaulageTypeID() == 7) {
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Type, 30, ": ") + drTrunk.getContainerTypeName() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Code, 30, ": ") + drTrunk.getContainerTypeISO() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Number, 30, ": ") + drTrunk.getContainerNumber() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Seal_Number, 30, ": ") + drTrunk.getPackageSealNumbers().trim() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Gross_Weight, 30, ": ") + drTrunk.getGrossWeight() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Cargo_Description, 30, ": ") + drTrunk.getCargoDescription() + "\n");
		} else {
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Package_Type, 30, ": ") + drTrunk.getPackageTypeName() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.No_Of_Packages, 30, ": ") + drTrunk.getCheckedNumberOfPackages() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Weight, 30, ": ") + drTrunk.getCheckedWeight() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Volume, 30, ": ") + drTrunk.getCheckedVolume() + "\n");
		}
		sbPrint.append("\n");
		sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Shipment_Details, 30, ": ") + strOrderNumbers + "\n");
		sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Instructions, 30, ": ") + drTrunk.getDriversInstructions() + "\n");
		sbPrint.append("\n");

		//Addresses
		AssignmentDataSet.WaypointDataTable dtWaypoint = dtAssignment.getWaypointDataTable();
		// Distinct rows are used, so waypoints sharing an activity and address print once.
		for (int intWaypoint = 0; intWaypoint < dtWaypoint.getRowCountDistinct(); intWaypoint++) {

			AssignmentDataSet.WaypointDataTable.WaypointDataRow drWaypoint = dtWaypoint.getRowByPositionDistinct(intWaypoint);
			if (null == drWaypoint) continue;

			// Only activity IDs 1 to 4 get a label. For any other ID the address is still printed,
			// but with no label in front.
			switch (drWaypoint.getWaypointActivityID()) {
				case 1:
					sbPrint.append(General.padRightSuffix(JobForm.this, R.string.LOAD_ADDRESS, 30, ": "));
					break;
				case 2:
					sbPrint.append(General.padRightSuffix(JobForm.this, R.string.UNLOAD_ADDRESS, 30, ": "));
					break;
				case 3:
					sbPrint.append(General.padRightSuffix(JobForm.this, R.string.COLLECT_ADDRESS, 30, ": "));
					break;
				case 4:
					sbPrint.append(General.padRightSuffix(JobForm.this, R.string.DELIVER_ADDRESS, 30, ": "));
					break;
			}
			String strDateTime = "";
			// An empty booked date leaves the date text empty.
			if (!drWaypoint.getBookedDateTime().equals("")) {
				try {
					strDateTime += General.getShortDate(JobForm.this, drWaypoint.getBookedDateTime());
					//add the time if it was entered
					if (!drWaypoint.getBookedDateTime().endsWith("00:00:00")) {
						strDateTime += " " + General.getTime(JobForm.this, drWaypoint.getBookedDateTime());
					}
				} catch (ParseException ep) {
					General.logError(JobForm.this, ep, "JobForm", "PrintPOD");
				}
			}
			// Each following address line is indented by 32 spaces.
			sbPrint.append(drWaypoint.getFullAddress().replace("\n", "\n" + General.space(32)) + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.DateTime, 30, ": ") + strDateTime + "\n");
			sbPrint.append("\n");
		}
		sbPrint.append("\n");

		//Signature
		sbPrint.append(getString(R.string.GOODS_RECEIVED) + "\n");
		sbPrint.append("\n");
		// The receipt block always uses the waypoint currently shown in the flipper, looked up by
		// distinct position.
		AssignmentDataSet.WaypointDataTable.WaypointDataRow drWaypointD = dtWaypoint.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());
		// With no POD recorded, dotted lines are printed for filling in by hand.
		if (null == drWaypointD || drWaypointD.getPODDateTime().equals("")) {
			sbPrint.append(General.padRight(JobForm.this, R.string.Comments, 30, ".") + "\n");
			sbPrint.append(General.padRight(JobForm.this, R.string.DateTime, 30, ".") + "\n");
			sbPrint.append(General.padRight(JobForm.this, R.string.Name, 30, ".") );
		} else {
			try {
				sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Comments, 30, ": ") + drWaypointD.getPODObservations() + "\n");
				sbPrint.append("\n");
				sbPrint.append(General.padRightSuffix(JobForm.this, R.string.DateTime, 30, ": ") + General.getShortDate(JobForm.this, drWaypointD.getPODDateTime()) + " " + General.getTime(JobForm.this, drWaypointD.getPODDateTime()) + "\n");
				sbPrint.append("\n");
				sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Name, 30, ": ") + drWaypointD.getPODName() + "\n");
			}
			catch (ParseException e) {
				General.logError(JobForm.this, e, "JobForm", "PrintPOD");
			}
		}
		sbPrint.append("\n" + getString(R.string.Signature) + "\n");
		// The frame is 34 characters wide: 32 spaces plus a bar on each side.
		sbPrint.append(General.dupStr(34, "-") + "\n");
		sbPrint.append("|" + General.space(32) + "|\n");
		sbPrint.append("|" + General.space(32) + "|\n");
		sbPrint.append("|" + General.space(32) + "|\n");
		sbPrint.append(General.dupStr(34, "-"));

		// The locale is restored only after the last getString call, so all labels use the same
		// language.
		if (enmPODVariant == Form.ecsPODVariant.EN) {
			Locale.setDefault(locLast);
			Configuration config = new Configuration();
			config.locale = locLast;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

		// The file goes to the external storage root and is overwritten on every print.
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard, "");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, "TOPSOTGPOD.txt");
		BufferedOutputStream forSave = null;
		try {
			// This returns false if the file already exists. FileOutputStream truncates it either
			// way.
			file.createNewFile(); //In case it's not there!
			forSave = new BufferedOutputStream(new FileOutputStream(file));
			// getBytes uses the platform default charset.
			forSave.write(sbPrint.toString().getBytes()); //Write the actual characters
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// The shared URI is built from a fixed "/sdcard/" path and the file name, not from
			// dir.
			Uri uri = Uri.parse("file:///sdcard/" + file.getName());
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(sendIntent, "Send Transport Order using"));
		} catch (IOException ex) {
			General.logError(JobForm.this, ex, "JobForm", "printPOD");
		} finally {
			if (null != forSave) {
				try {
					forSave.close();
				} catch (IOException ex) {
					General.logError(JobForm.this, ex, "JobForm", "printPOD");
				}
			}
		}
	}

	@Override
	public void onPrintPODClicked(final ecsPODVariant enmPODVariant){
		// Printing is refused while the POD has unsaved changes.
		if (mblnPODChanged) {
			new AlertDialog.Builder(JobForm.this).setMessage(getString(R.string.Please_save_this_POD_before_printing_the_Transport_Order)).setPositiveButton(getString(R.string.OK), null).show();
		} else {
			final AssignmentDataSet dtAssignment = new AssignmentDataSet(JobForm.this);
			dtAssignment.fillByAssignmentID(mintAssignmentID);
			final AssignmentDataSet.AssignmentDataTable.AssignmentDataRow drAssignment = dtAssignment.getAssignmentDataTable().getRowByAssignmentID(mintAssignmentID);
			// One trunk prints directly. Several trunks are offered by trunk number. With no
			// trunks, nothing happens.
			if (dtAssignment.getTrunkDataTable().getRowCount() == 1) {
				printPOD(enmPODVariant, dtAssignment, drAssignment, dtAssignment.getTrunkDataTable().getRowByPosition(0));
			} else if (dtAssignment.getTrunkDataTable().getRowCount() > 1) {
				final String[] arrTrunks = new String[dtAssignment.getTrunkDataTable().getRowCount()];
				for (int intTrunk = 0; intTrunk < dtAssignment.getTrunkDataTable().getRowCount(); intTrunk++) {
					arrTrunks[intTrunk] = dtAssignment.getTrunkDataTable().getRowByPosition(intTrunk).getTrunkNumber();
				}
				new AlertDialog.Builder(JobForm.this).setTitle(getString(R.string.Select_Job)).setItems(arrTrunks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						AssignmentDataSet.TrunkDataTable.TrunkDataRow drTrunk = dtAssignment.getTrunkDataTable().getRowByPosition(position);
						printPOD(enmPODVariant, dtAssignment, drAssignment, drTrunk);
					}
				}).show();

			}
		}
	}

	/***
	 * Query whether the assignment should end
	 * @param blnDeparting Whether this was a depart attempt that was directed here
	 */
	private void queryEndAssignment(final boolean blnDeparting) {
		final EditText txtOdo = new EditText(JobForm.this);
		txtOdo.setSelectAllOnFocus(true);
		txtOdo.setFilters(new InputFilter[]{maxOdoLength});
		txtOdo.setInputType(InputType.TYPE_CLASS_NUMBER);
		// While a mandatory POD has not been completed, the end-assignment question is never
		// asked.
		if (mblnMandatoryPOD & !(mblnPOD)) {
			return;
		}
		new AlertDialog.Builder(JobForm.this).setMessage(getString(R.string.Do_you_want_to_end_this_Assignment_now_)).setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				setAssignmentEnded();
			}
		}).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				// Declining after a depart turns the button into "End" and re-toggles the waypoint
				// buttons.
				if (blnDeparting) {
					mcmdDeparted.setText(getString(R.string.End));
					toggleWaypointButtonsEnabled();
				}
			}
		}).show();
	}

	/**
	 * Reloads the waypoints and copies the on-screen POD fields onto every row that shares the
	 * displayed waypoint's activity and address. Each listed attachment is linked inside the loop,
	 * so it ends up linked to the last matching row.
	 */
	public void savePOD(){
		AssignmentDataSet.WaypointDataTable dtWaypoint = new AssignmentDataSet.WaypointDataTable(mContext);
		dtWaypoint.fillByAssignmentID(mintAssignmentID);

		AssignmentDataSet.WaypointDataTable.WaypointDataRow drWaypoint = dtWaypoint.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());
		if (null == drWaypoint) return;

		for (AssignmentDataSet.WaypointDataTable.WaypointDataRow drWaypoints : dtWaypoint.getRowsByActivityAndFullAddress(mvfWaypoints.getDisplayedChild() - 1, drWaypoint.getWaypointActivityID(), drWaypoint.getFullAddress())){
			drWaypoints.setPODObservations(mtxtObservations.getText().toString());
			drWaypoints.setSignatureIsPOD(mblnSignatureIsPOD);
			drWaypoints.setPODSignature(mbytBlob);
			drWaypoints.setPODSealIntact(mchkSealIntact.isChecked());
			drWaypoints.setPODEmail(mtxtEmail.getText().toString());
			drWaypoints.setPODName(mtxtName.getText().toString());
			drWaypoints.setEditMode(ecsEditMode.CHANGED);

			for (AttachmentManagerForm.BlobItem item : marrBlobs) {
				//associate the attachment with this waypoint
				BlobDataTable dtBlob = new BlobDataTable(mContext);
				dtBlob.fill(item.getId());
				BlobDataTable.BlobDataRow drBlob = dtBlob.getRowById(item.getId());
				if (drBlob != null) {
					drBlob.setEditMode(ecsEditMode.CHANGED);
					drBlob.setWaypointID(drWaypoints.getID());
				}
				// update runs even when the attachment row was not found.
				dtBlob.update();
			}
		}
		// The waypoint rows are written once, after every matching row has been changed.
		dtWaypoint.update();
	}

	/**
	 * Allow sending POD, whether or not the goods are intact.
	 */
	public void sendPOD() {

		AssignmentDataSet.WaypointDataTable dtWaypoint = new AssignmentDataSet.WaypointDataTable(mContext);
		dtWaypoint.fillByAssignmentID(mintAssignmentID);

		AssignmentDataSet.TrunkDataTable dtTrunk = new AssignmentDataSet.TrunkDataTable(mContext);

		int intDisplayedChild = mvfWaypoints.getDisplayedChild();
		AssignmentDataSet.WaypointDataTable.WaypointDataRow drDinstinct = dtWaypoint.getRowByPositionDistinct(intDisplayedChild);
		if (drDinstinct != null) {
			for (AssignmentDataSet.WaypointDataTable.WaypointDataRow dr : dtWaypoint.getRowsByActivityAndFullAddress(mvfWaypoints.getDisplayedChild() - 1, drDinstinct.getWaypointActivityID(), drDinstinct.getFullAddress())) {
				dr.setSyncRequired(true);
				dr.setPODDateTime(Global.dbDateFormat.format(new Date()));
				dr.setEditMode(ecsEditMode.CHANGED);
			}

			AlertDialog.Builder altDepart;
			boolean blnPassedPOD = true;
			// The signature is read from the freshly loaded row, not from mbytBlob, so it must
			// already have been saved. Both conditions are evaluated.
			if (mtxtName.getText().toString().equals("") | drDinstinct.getPODSignature() == null) {
				shout(this.getString(R.string.You_must_enter_a_contact_name_and_signature));
				blnPassedPOD = false;
			}
			altDepart = getDepartAlert(dtWaypoint, drDinstinct);
			AlertDialog.Builder altSeal = getSealIntactAlert(dtWaypoint, drDinstinct, altDepart);

			// With the seal not intact, saving is left to the seal dialog's OK.
			// directToNextWaypoint runs immediately, whichever button is chosen.
			if (blnPassedPOD && !mchkSealIntact.isChecked()) {
				altSeal.show();
				directToNextWaypoint();
			} else if (blnPassedPOD == true && isMandatoryConditionNotificationRequired(drDinstinct, dtTrunk)) {
				dtWaypoint.update();
				togglePODControlsEnabled(drDinstinct);
				mblnPODChanged = false;
				mblnPOD = true;

				final TextView lblMandatoryPOD = (TextView) mvfWaypoints.getChildAt(mvfWaypoints.getDisplayedChild()).findViewById(R.id.lbl_job_waypoint_mandatorypod);
				lblMandatoryPOD.setVisibility(View.GONE);
				// Clearing the blob keeps this signature from being saved onto the next waypoint.
				mbytBlob = null;//clear the signature blob after the POD has been saved

				onBackPressed();
				showPODConditionDialog(altDepart);
			} else if (blnPassedPOD) {
				altDepart.show();
				dtWaypoint.update();
				togglePODControlsEnabled(drDinstinct);
				mblnPODChanged = false;
				mblnPOD = true;

				final TextView lblMandatoryPOD = (TextView) mvfWaypoints.getChildAt(mvfWaypoints.getDisplayedChild()).findViewById(R.id.lbl_job_waypoint_mandatorypod);
				lblMandatoryPOD.setVisibility(View.GONE);
				mbytBlob = null;//clear the signature blob after the POD has been saved

				onBackPressed();
			}
		}
	}

	/**
	 * A null waypoint counts as neither reload nor export.
	 */
	private boolean checkReloadOrExport(AssignmentDataSet.WaypointDataTable.WaypointDataRow drWaypoint) {
		if (null == drWaypoint) return false;
		return drWaypoint.isContainerConditionCheckReload() || drWaypoint.isContainerConditionCheckExport();
	}

	/**
	 * A method to keep the same message across different scenarios
	 */
	private AlertDialog.Builder getDepartAlert(final AssignmentDataSet.WaypointDataTable dtWaypoint, final AssignmentDataSet.WaypointDataTable.WaypointDataRow drCurrentWaypoint) {
		// The OK button stamps the departure on every row sharing the current activity and
		// address, saves, and moves on. Cancel changes nothing.
		return new AlertDialog.Builder(this)
				.setMessage(this.getString(R.string.Waypoint_Depart_Question))
				.setPositiveButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						if (drCurrentWaypoint != null) {
							for (AssignmentDataSet.WaypointDataTable.WaypointDataRow dr : dtWaypoint.getRowsByActivityAndFullAddress(mvfWaypoints.getDisplayedChild() - 1, drCurrentWaypoint.getWaypointActivityID(), drCurrentWaypoint.getFullAddress())) {
								dr.setDepartedDateTime(Global.dbDateFormat.format(new Date()));
								dr.setSyncRequired(true);
								dr.setEditMode(ecsEditMode.CHANGED);
								// This runs once for each matching row.
								directToNextWaypoint();
							}
						}
						// update and DisplayNextWaypoint run even when no current waypoint was
						// given.
						dtWaypoint.update();
						DisplayNextWaypoint(drCurrentWaypoint);
					}
				}).setNegativeButton(this.getString(R.string.Cancel), null);
	}

	private void showPODConditionDialog(AlertDialog.Builder altDepart) {
		displayConditionDialog(altDepart, mTabHost);
	}

	private AlertDialog.Builder getSealIntactAlert(final AssignmentDataSet.WaypointDataTable dtWaypoint, final AssignmentDataSet.WaypointDataTable.WaypointDataRow drCurrentWaypoint, final AlertDialog.Builder altDepart) {
		// Cancel leaves the stamped rows unsaved and the POD controls unchanged.
		final AssignmentDataSet.TrunkDataTable dtTrunk = new AssignmentDataSet.TrunkDataTable(mContext);
		return new AlertDialog.Builder(JobForm.this)
				.setMessage(getString(R.string.Seal_not_intact_Contine_question))
				.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						dtWaypoint.update();

						togglePODControlsEnabled(drCurrentWaypoint);
						mblnPODChanged = false;
						mblnPOD = true;

						mbytBlob = null;//clear the signature blob after the POD has been saved
						// When a condition notification is required, the condition dialog takes
						// over showing the depart question.
						if (!isMandatoryConditionNotificationRequired(drCurrentWaypoint, dtTrunk)) {
							onBackPressed();
							altDepart.show();
						} else {
							showPODConditionDialog(altDepart);
						}
					}
				}).setNegativeButton(getString(R.string.Cancel), null);
	}
}
