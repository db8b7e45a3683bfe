package com.lanvovel.forms;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DigitalClock;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.AssignmentDataSet.AssignmentDataTable.AssignmentDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.CargoDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.CargoDataTable.CargoDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable.TrunkDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable.WaypointDataRow;
import com.lanvovel.dataobjects.BlobDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.TrailerDataTable;

import fargosystems.otg.R;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Shows the job, cargo and POD details of one assignment for the waypoint currently shown in the
 * flipper.
 */
public class JobForm extends Form {
    private Context mContext;
    private TextView mlblArrivalTime;
    private CheckBox mchkSealIntact;
    private TextView mlblTimeNow;
    private TextView mlblSealIntact;
    private TabHost mTabHost;
    private int mintAssignmentID;
    private ViewFlipper mvfWaypoints;
    private DigitalClock mclkNow;
    private byte[] mbytBlob;
    private boolean mblnPOD;
    private boolean mblnJobFinished;
    private boolean mblnSignatureIsPOD;
    private boolean mblnMandatoryPOD;
    private AutoCompleteTextView mtxtEmail;
    private EditText mtxtName;
    private EditText mtxtObservations;
    private ArrayList<AttachmentManagerForm.BlobItem> marrBlobs;


    /**
     * The refresh flag is cleared even when no waypoint is displayed.
     */
    private void showJobDataByCurrentWaypoint() {
        setRefreshInProgress(true);

        WaypointDataRow currentWaypoint = getDisplayedWaypoint();

        if (currentWaypoint != null)
        {
            showJobDataByWaypointActivityAndAddress(mvfWaypoints.getDisplayedChild(), currentWaypoint.getWaypointActivityID(), currentWaypoint.getFullAddress());
        }

        setRefreshInProgress(false);
    }

    /**
     * The waypoint table is reloaded from storage on every call.
     */
    private WaypointDataRow getDisplayedWaypoint()
    {
        WaypointDataTable daWaypoint = new WaypointDataTable(mContext);
        daWaypoint.fillByAssignmentID(mintAssignmentID);

        // The flipper child index is used as the position among distinct waypoint rows, so flipper
        // order must match the order of getRowByPositionDistinct.
        return daWaypoint.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());
    }

    /**
     * Rebuilds the job and cargo tabs for every consignment sharing this waypoint position,
     * activity and address.
     */
    private void showJobDataByWaypointActivityAndAddress(int intWaypointPosition, int intWaypointActivityID, String strFullAddress) {
        AssignmentDataSet dsAssignment = new AssignmentDataSet(mContext);
        dsAssignment.fillByAssignmentID(mintAssignmentID);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout llJob = (LinearLayout) findViewById(R.id.ll_job_job);
        LinearLayout llCargo = (LinearLayout) findViewById(R.id.ll_job_cargo);

        // Both containers are cleared first; without this each refresh would append another copy
        // of every job and cargo view.
        llJob.removeAllViews();
        llCargo.removeAllViews();

        AssignmentDataRow daAssignment = dsAssignment.getAssignmentDataTable().getRowByAssignmentID(mintAssignmentID);

        Integer intTotalItems = 0;

        // A non-empty end date marks the whole job finished, which disables container and seal
        // editing below; getEndDateTime must not return null.
        mblnJobFinished = !daAssignment.getEndDateTime().equals("");

        WaypointDataTable daConsignments = dsAssignment.getWaypointDataTable();
        Vector<WaypointDataRow> consignmentList;
        consignmentList = daConsignments.getRowsByActivityAndFullAddress(
                intWaypointPosition,
                intWaypointActivityID,
                strFullAddress
        );

        int intTotalConsignments = consignmentList.size();

        // The tab title is taken to be the last child of the tab indicator; the count shows only
        // for more than one consignment.
        ViewGroup tabWidget = (ViewGroup) mTabHost.getTabWidget().getChildAt(1); // Second tab ("Job")
        TextView tvTab = (TextView) tabWidget.getChildAt(tabWidget.getChildCount() - 1);

        if (intTotalConsignments > 1) {
            tvTab.setText(getString(R.string.Jobs) + " (" + Integer.toString(intTotalConsignments) + ")");
        } else {
            tvTab.setText(getString(R.string.Job));
        }
        WaypointDataTable dtJob = dsAssignment.getWaypointDataTable();
        Vector<WaypointDataTable.WaypointDataRow> vdrJob;
        vdrJob = dtJob.getRowsByActivityAndFullAddress(intWaypointPosition, intWaypointActivityID, strFullAddress);
        String strWarnings = "";
        boolean blnFirst = false;

        int intJobItemCount = 0;

        for (WaypointDataRow drJob : vdrJob) {
            // Only the first consignment fills the single POD panel, signature, arrival/sign times
            // and attachment list; later consignments add only their own job and cargo views.
            if (!blnFirst) {
                mtxtEmail.setText(drJob.getPODEmail());
                mtxtName.setText(drJob.getPODName());
                mtxtObservations.setText(drJob.getPODObservations());
                mchkSealIntact.setChecked(drJob.getPODSealIntact());
                mbytBlob = drJob.getPODSignature();
                // A non-empty POD date means the POD has already been taken.
                mblnPOD = !drJob.getPODDateTime().toString().equals("");
                mblnSignatureIsPOD = drJob.isSignaturePOD();
                mblnMandatoryPOD = drJob.getMandatoryPOD();

                togglePODControlsEnabled(drJob);

                if (mlblArrivalTime != null) {
                    String strTime = "";

                    // A ParseException leaves strTime empty, so the arrival label is cleared, not
                    // left stale.
                    try {
                        strTime = General.getTime(this, drJob.getActualDateTime());
                    } catch (ParseException e) {
                        // Do nothing
                    }

                    if (strTime != null && !strTime.equals("")) {
                        mlblArrivalTime.setText(String.format("%s:%s", getString(R.string.Arrived), strTime));
                    } else {
                        mlblArrivalTime.setText("");
                    }
                }
                // Both the label and the clock must be present; a recorded signature time replaces
                // the live clock.
                if ((mlblTimeNow != null) && (mclkNow != null)) {
                    String strTime = "";

                    try {
                        strTime = General.getTime(this, drJob.getPODDateTime());
                    } catch (ParseException e) {
                        // Do nothing
                    }

                    if (strTime != null && !strTime.equals("")) {
                        mlblTimeNow.setText(String.format("%s:%s", getString(R.string.Signed), strTime));
                        mclkNow.setVisibility(View.GONE);
                    } else {
                        mlblTimeNow.setText(String.format("%s:", getString(R.string.Time_Now)));
                        mclkNow.setVisibility(View.VISIBLE);
                    }
                }
                // This must stay after the checkbox is loaded above, because it overrides the
                // stored seal state whenever no POD name has been entered.
                if (drJob.getPODName().equals("")) {
                    mchkSealIntact.setChecked(true); // Default to seal intact when no POD name has been entered
                }

                // The attachment list is rebuilt, not appended to, on each refresh.
                marrBlobs = new ArrayList<AttachmentManagerForm.BlobItem>();
                BlobDataTable daBlob = new BlobDataTable(this);
                daBlob.fillByWaypoint(drJob.getID());
                for (BlobDataTable.BlobDataRow drBlob : daBlob.getRows())
                    marrBlobs.add(new AttachmentManagerForm.BlobItem(drBlob.getFilename(), drBlob.getID()));

                setAttachButtonText();

                blnFirst = true;
            }

            ViewGroup viewJob = (ViewGroup) inflater.inflate(R.layout.f_job_job, null);
            llJob.addView(viewJob);

            // A consignment with no matching trunk row gets an empty job view and no cargo entry.
            TrunkDataRow dr = dsAssignment.getTrunkDataTable().getRowByTrunkID(drJob.getTrunkID());

            if (dr != null) {
                WaypointDataTable daWaypoint = dsAssignment.getWaypointDataTable();

                // Any existing POD on this trunk locks the container number and may lock the seal
                // number.
                boolean blnPODsExist = daWaypoint.getAnyPODExists(dr.getTrunkID());

                // Job types other than 1, 2 and 14, and haulage types other than 7 and 9, leave
                // seal control visibility as it was.
                switch (daAssignment.getHaulageTypeID()) {
                    case 7:
                        switch (dr.getJobTypeID()) {
                            case 1:
                                mlblSealIntact.setText(getString(R.string.Seal_Intact));
                                toggleSealIntactContolsVisible(true);
                                break;
                            case 2:
                                mlblSealIntact.setText(getString(R.string.Sealed));
                                toggleSealIntactContolsVisible(true);
                                break;
                            case 14:
                                toggleSealIntactContolsVisible(false);
                                break;
                        }
                        break;

                    case 9:
                        toggleSealIntactContolsVisible(false);
                        break;

                }

                // For haulage types other than 9, and not container-plus-domestic, the cargo tab
                // counts consignments; otherwise it counts cargo rows summed over every
                // consignment at this waypoint.
                if (daAssignment.getHaulageTypeID() != 9 && !isContainerPlusDomestic(dr, daAssignment)) {

                    intTotalItems = dsAssignment.getWaypointDataTable().getRowsByActivityAndFullAddress(
                            intWaypointPosition,
                            intWaypointActivityID,
                            strFullAddress
                    ).size();
                } else {
                    for (WaypointDataRow drConsignment : dsAssignment.getWaypointDataTable().getRowsByActivityAndFullAddress(
                            intWaypointPosition,
                            intWaypointActivityID,
                            strFullAddress
                    )) {
                        CargoDataTable daCargo = dsAssignment.getCargoDataTable();
                        Vector<CargoDataTable.CargoDataRow> drCargoVector;

                        drCargoVector = daCargo.getRowsByTrunkID(drConsignment.getTrunkID());

                        intTotalItems += drCargoVector.size();
                    }
                }

                ViewGroup tabWidget2 = (ViewGroup) mTabHost.getTabWidget().getChildAt(2); // Third tab ("Cargo")
                TextView tvTab2 = (TextView) tabWidget2.getChildAt(tabWidget2.getChildCount() - 1);

                // As with the job tab, the count appears only when above 1.
                if (intTotalItems > 1) {
                    tvTab2.setText(getString(R.string.Cargo) + " (" + Integer.toString(intTotalItems) + ")");
                } else {
                    tvTab2.setText(getString(R.string.Cargo));
                }

                // Non-empty parts are joined with "/": vessel "V", empty number, reference "R"
                // gives "V/R/", trimmed below to "V/R"; all parts empty leaves "".
                String strShipmentDetails = (dr.getVoyageVessel().equals("") ? "" : dr.getVoyageVessel() + "/") +
                        (dr.getVoyageNumber().equals("") ? "" : dr.getVoyageNumber() + "/") +
                        (dr.getVoyageReference().equals("") ? "" : dr.getVoyageReference() + "/") +
                        (dr.getLineBLNumber().equals("") ? "" : dr.getLineBLNumber() + "/") +
                        (dr.getDischargePortName().equals("") ? "" : dr.getDischargePortName() + "/") +
                        (dr.getFinalDestinationPortName().equals("") ? "" : dr.getFinalDestinationPortName() + "/");

                // Strip the trailing separator, if any detail was present
                int intLastSlash = strShipmentDetails.lastIndexOf("/");
                if (intLastSlash >= 0) {
                    strShipmentDetails = strShipmentDetails.substring(0, intLastSlash);
                }

                switch (dr.getJobTypeID()) {
                    case 1:
                        ((TextView) viewJob.findViewById(R.id.txt_job_job_type)).setText(getString(R.string.Import));
                        break;
                    case 2:
                        ((TextView) viewJob.findViewById(R.id.txt_job_job_type)).setText(getString(R.string.Export));
                        break;
                    case 14:
                        ((TextView) viewJob.findViewById(R.id.txt_job_job_type)).setText(getString(R.string.Reposition));
                        break;
                }
                ((TextView) viewJob.findViewById(R.id.txt_job_job_trunk_number)).setText(dr.getTrunkNumber());

                // Subcontractors are never shown the customer name or reference.
                if (!Global.getSubcontractor(mContext)) {
                    ((TextView) viewJob.findViewById(R.id.txt_job_job_customer)).setText(dr.getCustomerName());
                    ((TextView) viewJob.findViewById(R.id.txt_job_job_customer_ref)).setText(dr.getCustomerReference());
                }
                ((TextView) viewJob.findViewById(R.id.txt_job_job_instructions)).setText(dr.getDriversInstructions());
                ((TextView) viewJob.findViewById(R.id.txt_job_job_shipment_details)).setText(strShipmentDetails);

                if (daAssignment != null) {
                    switch (daAssignment.getHaulageTypeID()) {
                        case 7: {
                            boolean blnFirstWarning = (strWarnings == "");

                            // Warnings are composed only while none exist yet, and strWarnings is
                            // not reset in the loop, so later consignments show the same text.
                            if ((dr.getNeedDocs() | dr.getHazardous() | dr.getGenSet() | dr.getOutOfGauge()) & blnFirstWarning) {
                                strWarnings = (dr.getNeedDocs() ? "***" + getString(R.string.ADDITIONAL_DOCS) + "***\n" : "") +
                                        (dr.getHazardous() ? "***" + getString(R.string.HAZARDOUS) + "***\n" +
                                                getTranslatedHazards(dr) : "") +
                                        (dr.getGenSet() ? "***" + getString(R.string.REEFER) + "***\n" : "") +
                                        (dr.getOutOfGauge() ? "***" + getString(R.string.OUT_OF_GAUGE) + "***" : "");
                            }

                            ViewGroup viewCargo = (ViewGroup) inflater.inflate(R.layout.f_job_cargo_container, null);
                            llCargo.addView(viewCargo);

                            AutoCompleteTextView sp = (AutoCompleteTextView) findViewById(R.id.cbo_job_cargo_container_trailer);
                            EditText txtContainerNumber = (EditText) viewCargo.findViewById(R.id.txt_job_cargo_container_number);
                            EditText txtSealNumber = (EditText) viewCargo.findViewById(R.id.txt_job_cargo_container_seal_number);

                            TrailerDataTable daTrailer = new TrailerDataTable(this);
                            // Trailers are sorted by name so the dropdown lists them
                            // alphabetically.
                            daTrailer.fillSorted("TrailerName_tx ASC");

                            final General.SpinnerItem[] saTrailerNames = daTrailer.getTrailerNameSpinnerItemArray();
                            ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, saTrailerNames);
                            sp.setAdapter(arrayAdapter);

                            String strTrailerEdit = SystemOptionDataTable.getOptionValue(this, "Allow_Trailer_Update");

                            // A missing option (null) or any value but "1" keeps the trailer field
                            // read-only.
                            if (strTrailerEdit != null && strTrailerEdit.equals("1")) {
                                sp.setEnabled(true);
                            } else {
                                sp.setEnabled(false);
                            }

                            txtContainerNumber.setText(dr.getContainerNumber().toUpperCase());
                            // The trailer shown comes from the assignment, not from the
                            // consignment.
                            sp.setText(TrailerDataTable.getTrailerNameByTrailerID(this, daAssignment.getTrailerID()));

                            String strEditSeal = SystemOptionDataTable.getOptionValue(mContext, "Import_Seal_Number_Check");

                            boolean blnSealNumber = strEditSeal != null && strEditSeal.equals("1");

                            // Job type 1 with the seal check on and seal numbers not locked is the
                            // only case that leaves the seal field empty; every other case shows
                            // the stored numbers.
                            if (!blnSealNumber || dr.getPackageSealNumbersLocked() || dr.getJobTypeID() != 1) {
                                txtSealNumber.setText(dr.getPackageSealNumbers());
                            }

                            // The container number is editable only for job types other than 1, on
                            // non-reload assignments, with no PODs and the job not finished.
                            txtContainerNumber.setEnabled(CanEditContainerNumber(dr, daAssignment, blnPODsExist));

                            // && binds tighter than ||, so this reads as (check on and not locked)
                            // or job type other than 1; the inner test likewise reads as (activity
                            // other than 1 and PODs exist) or job finished.
                            if (blnSealNumber && !dr.getPackageSealNumbersLocked() || dr.getJobTypeID() != 1) {
                                if (drJob.getWaypointActivityID() != 1 && blnPODsExist || mblnJobFinished) {
                                    txtSealNumber.setEnabled(false);
                                } else {
                                    txtSealNumber.setEnabled(true);
                                }
                            } else {
                                txtSealNumber.setEnabled(false);
                            }

                            setupEditTextOnTouchEventHandler(txtContainerNumber, dr.getTrunkID(), getString(R.string.Container_Number));
                            setupEditTextOnTouchEventHandler(txtSealNumber, dr.getTrunkID(), getString(R.string.Seal_Number));

                            setupItemSelectedEventHandler(sp);

                            ((TextView) viewCargo.findViewById(R.id.txt_job_cargo_container_type)).setText(dr.getContainerTypeName());
                            ((TextView) viewCargo.findViewById(R.id.txt_job_cargo_container_iso_code)).setText(dr.getContainerTypeISO());
                            ((TextView) viewCargo.findViewById(R.id.txt_job_cargo_container_gross_weight)).setText(Integer.toString(Float.valueOf(dr.getGrossWeight()).intValue()));
                            ((TextView) viewCargo.findViewById(R.id.txt_job_cargo_container_cargo_description)).setText(dr.getCargoDescription());

                            if (!strWarnings.equals("")) {
                                ((TextView) viewCargo.findViewById(R.id.txt_job_cargo_container_warnings)).setText(strWarnings);
                            } else {
                                ((TableRow) viewCargo.findViewById(R.id.tr_job_cargo_container_warnings)).setVisibility(View.GONE);
                                ((TableRow) viewCargo.findViewById(R.id.tr_job_cargo_container_warnings2)).setVisibility(View.GONE);
                            }

                            // display cargo information for just the container job items
                            if (General.isContainerJobCheckedValueEditable(mContext)) {
                                ViewGroup viewCargoItems = (ViewGroup) inflater.inflate(R.layout.f_checked_values, null);

                                llCargo.addView(viewCargoItems);

                                setupCheckedValueView(dr, viewCargoItems, blnPODsExist);
                            }

                            // if container + domestic then display only the local cargo items for the
                            // container waypoint consignment.
                            if (isContainerPlusDomestic(dr, daAssignment)) {
                                // Container-plus-domestic also lists the consignment's local cargo
                                // rows inside the container view.
                                setupCargoItemsForDomestic(dsAssignment, inflater, intTotalItems, intJobItemCount, dr, viewCargo);
                            }

                            break;
                        }

                        default: {
                            ViewGroup viewCargo = (ViewGroup) inflater.inflate(R.layout.f_job_cargo_general, null);
                            llCargo.addView(viewCargo);

                            ViewGroup viewCargoItems = (ViewGroup) inflater.inflate(R.layout.f_checked_values, null);
                            llCargo.addView(viewCargoItems);

                            setupCheckedValueView(dr, viewCargoItems, blnPODsExist);

                            LinearLayout llDynamicCargoRows = (LinearLayout) viewCargoItems.findViewById(R.id.ll_cargo_cargoitems);

                            //region trailer
                            {
                                AutoCompleteTextView sp = (AutoCompleteTextView) findViewById(R.id.cbo_job_cargo_general_trailer);

                                TrailerDataTable daTrailer = new TrailerDataTable(this);
                                daTrailer.fillSorted("TrailerName_tx ASC");

                                final General.SpinnerItem[] saTrailerNames = daTrailer.getTrailerNameSpinnerItemArray();

                                //A new ArrayAdapter to hold the SpinnerItems
                                ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, saTrailerNames);

                                sp.setAdapter(arrayAdapter); //Binds SpinnerItem[] to the trailer field

                                String strTrailerEdit = SystemOptionDataTable.getOptionValue(this, "Allow_Trailer_Update");

                                // Same rule as the container layout: only option value "1" enables
                                // trailer changes.
                                if (strTrailerEdit != null && strTrailerEdit.equals("1")) {
                                    sp.setEnabled(true);
                                } else {
                                    sp.setEnabled(false);
                                }

                                sp.setText(TrailerDataTable.getTrailerNameByTrailerID(this, daAssignment.getTrailerID()));
                                setupItemSelectedEventHandler(sp);
                            }
                            //endregion
                            {
                                CargoDataTable daCargo = dsAssignment.getCargoDataTable();

                                Vector<CargoDataTable.CargoDataRow> drCargoVector = daCargo.getRowsByTrunkID(dr.getTrunkID());

                                for (CargoDataTable.CargoDataRow drCargo : drCargoVector) {
                                    // intJobItemCount is never reset between consignments, so
                                    // numbering runs on across them: 2 rows then 1 row with a
                                    // total of 3 gives "1/3", "2/3", "3/3".
                                    intJobItemCount++;
                                    ViewGroup gridRow = (ViewGroup) inflater.inflate(R.layout.layout_gridrow_cargo, null);

                                    llDynamicCargoRows.addView(gridRow);
                                    gridRow.setVisibility(View.VISIBLE);

                                    // Only the first hazardous cargo row sets the warning text;
                                    // later rows keep it.
                                    if (drCargo.getHazardous() && strWarnings.equals("")) {
                                        strWarnings = drCargo.getHazardous() ? "***" + getString(R.string.HAZARDOUS) + "***\n" +
                                                getTranslatedHazards(drCargo) : "";
                                    }

                                    if (!strWarnings.equals("")) {
                                        ((TextView) viewCargo.findViewById(R.id.txt_job_cargo_general_warnings)).setText(strWarnings);
                                    } else {
                                        ((TableRow) viewCargo.findViewById(R.id.tr_job_cargo_general_warnings)).setVisibility(View.GONE);
                                        ((TableRow) viewCargo.findViewById(R.id.tr_job_cargo_general_warnings2)).setVisibility(View.GONE);
                                    }

                                    ((TextView) gridRow.findViewById(R.id.lbl_gridrow_cargo_package_index)).setText(Integer.toString(intJobItemCount) + "/" + intTotalItems);
                                    ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_description)).setText(drCargo.getDescription());
                                    ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_package_type)).setText(drCargo.getPackageTypeName());
                                    ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_booked_gross_weight)).setText(Integer.toString(Float.valueOf(drCargo.getGrossWeight()).intValue()));
                                    ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_booked_packages)).setText(Integer.toString(drCargo.getNumberOfPackages()));
                                    ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_booked_volume)).setText(Integer.toString(Float.valueOf(drCargo.getVolume()).intValue()));
                                    ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_location_from)).setText(drCargo.getLocationFrom());
                                    ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_location_to)).setText(drCargo.getLocationTo());
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    private void setupCargoItemsForDomestic(
            final AssignmentDataSet dsAssignment,
            final LayoutInflater inflater,
            final Integer intJobItemCount,
            int intJobItemIndex,
            final TrunkDataRow trunk, ViewGroup parent) {
        // Rows go into the list inside the container layout passed as parent, not the general
        // cargo list.
        LinearLayout llDynamicCargoRows = (LinearLayout) parent.findViewById(R.id.ll_container_cargo_cargoitems);
        CargoDataTable daCargo = dsAssignment.getCargoDataTable();
        Vector<CargoDataTable.CargoDataRow> drCargoVector = daCargo.getRowsByTrunkID(trunk.getTrunkID());
        for (CargoDataTable.CargoDataRow drCargo : drCargoVector) {
            // intJobItemIndex is a copy, so these increments never reach the caller's count;
            // starting from 0 with 3 rows and a total of 3 gives "1/3", "2/3", "3/3".
            intJobItemIndex++;
            ViewGroup gridRow = (ViewGroup) inflater.inflate(R.layout.layout_gridrow_cargo, null);

            llDynamicCargoRows.addView(gridRow);
            gridRow.setVisibility(View.VISIBLE);

            ((TextView) gridRow.findViewById(R.id.lbl_gridrow_cargo_package_index)).setText(Integer.toString(intJobItemIndex) + "/" + intJobItemCount);
            ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_description)).setText(drCargo.getDescription());
            ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_package_type)).setText(drCargo.getPackageTypeName());
            ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_booked_gross_weight)).setText(Integer.toString(Float.valueOf(drCargo.getGrossWeight()).intValue()));
            ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_booked_packages)).setText(Integer.toString(drCargo.getNumberOfPackages()));
            ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_booked_volume)).setText(Integer.toString(Float.valueOf(drCargo.getVolume()).intValue()));
            ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_location_from)).setText(drCargo.getLocationFrom());
            ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_location_to)).setText(drCargo.getLocationTo());
        }
    }

    private boolean isContainerPlusDomestic(TrunkDataRow drTrunk, AssignmentDataRow drAssignment) {
        // Container-plus-domestic is haulage type 7 with job type 3; job type 3 takes the
        // container layout but none of the seal settings above.
        return drAssignment.getHaulageTypeID() == 7 && drTrunk.getJobTypeID() == 3;
    }

    private boolean CanEditContainerNumber(TrunkDataRow drTrunk, AssignmentDataRow drAssignment, boolean anyPODsExist) {
        return drTrunk.getJobTypeID() != 1 &&
                !isAssignmentReload(drAssignment) &&
                !anyPODsExist &&
                !mblnJobFinished;
    }

    private boolean isAssignmentReload(AssignmentDataRow daAssignment) {
        // A null assignment is treated as not a reload; getCombineTypeCode must not return null.
        return daAssignment != null && daAssignment.getCombineTypeCode().equals("RLD");
    }

    private String getTranslatedHazards(CargoDataRow daCargo) {
        // A missing cargo row yields no hazard text rather than failing.
        if (daCargo == null) return "";

        return getTranslatedHazards(daCargo.getHazardousDetails());
    }
}
