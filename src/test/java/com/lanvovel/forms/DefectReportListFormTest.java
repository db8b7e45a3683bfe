/*
 * Robolectric tests for the defect report list and for the ad hoc report form it opens. The list
 * drops old reports, opens stored ones read only and starts new truck checks; the ad hoc form
 * checks its fields, then saves and sends the report with photo attachments. storeReport writes
 * rows straight into the local data set with the check time moved back by whole days, stored
 * counts local rows, and photo runs the attachment manager and camera hand-off. adHoc stores a
 * report first so that the menu's Defects button leads to the list. In the seed data, truck
 * AB12CDE has id 10 and trailer TRL021 has id 21.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.lanvovel.AppTest;
import com.lanvovel.Global;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.DefectReportDataSet;
import com.lanvovel.dataobjects.DefectReportDataSet.DefectDataTable.DefectDataRow;
import com.lanvovel.dataobjects.DefectReportDataSet.DefectReportDataTable.DefectReportDataRow;
import com.lanvovel.dataobjects.TruckDataTable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

import fargosystems.otg.R;

public class DefectReportListFormTest extends AppTest {

    /** A report on truck AB12CDE checked that many days ago, with one defect on the truck. */
    private int storeReport(int daysAgo, String defect, String comment) {
        // Moves the check time back by daysAgo days; for example, daysAgo 8 gives a time eight
        // days before now. The time is formatted with Global.dbDateFormat, the same format the
        // stored rows use.
        Calendar checked = Calendar.getInstance();
        checked.add(Calendar.DAY_OF_MONTH, -daysAgo);
        DefectReportDataSet data = new DefectReportDataSet(app);
        DefectReportDataRow report = data.defectReport.newRow();
        report.setDateTimeChecked(Global.dbDateFormat.format(checked.getTime()));
        report.setDriverId(1);
        report.setTruckId(10);
        report.setOdometer(900);
        // A non-empty signature array, so the row does not lack a signature.
        report.setDriverSignature(new byte[] {1});
        // An empty ProcessedDateTime leaves the report counted as unsent, so the next send
        // includes it.
        report.setProcessedDateTime("");
        data.defectReport.addRow(report);
        DefectDataRow row = data.defect.newRow();
        // The report's id is read after addRow and stored on the defect row, which links the
        // defect to its report.
        row.setDefectReportId(report.getID());
        row.setName(defect);
        row.setComment(comment);
        row.setTruck(true);
        data.defect.addRow(row);
        // update writes both the report and the defect rows to the database; the helper asserts
        // that it reports success.
        assertTrue(data.update());
        return report.getID();
    }

    private int stored(String table) {
        DefectReportDataSet data = new DefectReportDataSet(app);
        data.defectReport.fill();
        data.defect.fill();
        // "reports" selects the report table; any other string counts the defect table.
        return (table.equals("reports") ? data.defectReport : data.defect).getRowCount();
    }

    private static void clickRow(Activity list, int position) {
        ListView view = list.findViewById(android.R.id.list);
        // Clicks by position with no view, then runs the main looper, so work the click posts,
        // such as starting the next screen, is done before Host.next reads the intent.
        view.performItemClick(null, position, 0);
        ShadowLooper.idleMainLooper();
    }

    /** A photo taken through the attachment manager's camera row, handed back to the form. */
    private void photo(Activity form, String name) throws Exception {
        Host.click(form, R.id.btn_defectreportaddhoc_attachments);
        Intent attach = Host.next(form);
        Activity manager = Host.open(attach);
        // Row 1 of the attachment manager is the camera row, as the CameraForm assertion on the
        // next intent confirms.
        clickRow(manager, 1);
        Intent camera = Host.next(manager);
        assertEquals(CameraForm.class.getName(), camera.getComponent().getClassName());
        File photo = new File(app.getCacheDir(), name);
        Files.write(photo.toPath(), new byte[] {7, 8, 9});
        // Hands the camera result to the manager under request code 1004, with the file's path in
        // the Path extra. The manager's own result then goes back to the form.
        shadowOf(manager).receiveResult(camera, 1004, new Intent().putExtra("Path", photo.getPath()));
        Host.returnResult(form, attach, manager);
    }

    /** With a report stored today, the menu's Defects button, then the list's ad hoc button. */
    private Intent adHoc(MenuForm menu) {
        // A report stored today survives the list's purge, and its presence makes the Defects
        // button open the list.
        storeReport(0, "Tyres", "Worn");
        Host.click(menu, R.id.cmd_menu_defects);
        DefectReportListForm list = Host.open(Host.next(menu));
        Host.click(list, R.id.btn_defectreportlist_addhoc);
        return Host.next(list);
    }

    /** Odometer, signature, and "Brakes" on the truck with a comment. */
    private static void fillIn(Activity form) {
        type(form, R.id.txt_defectreportaddhoc_odometer, "1050");
        sign(form, R.id.btn_defectreportaddhoc_signature);
        ((Spinner) form.findViewById(R.id.cbo_defectreportaddhoc_defectname)).setSelection(1);
        type(form, R.id.txt_defectreportaddhoc_comments, "Soft pedal");
        ((CheckBox) form.findViewById(R.id.chk_defectreportaddhoc_truck)).setChecked(true);
    }

    /**
     * A report checked 8 days ago is purged together with its defect, while one from 1 day ago is
     * kept.
     */
    @Test
    public void listPurgesOldReportsAndOpensStoredNewAndAdHocReports() {
        MenuForm menu = loggedIn();
        storeReport(8, "Lights", "Old");
        int kept = storeReport(1, "Tyres", "Worn");
        Host.click(menu, R.id.cmd_menu_defects);
        DefectReportListForm list = Host.open(Host.next(menu));

        // the report of 8 days ago is gone with its defect
        assertEquals(1, list.getListAdapter().getCount());
        assertEquals(1, stored("reports"));
        assertEquals(1, stored("defects"));

        // a stored report opens read only, its defect ticked with its comment
        clickRow(list, 0);
        Intent view = Host.next(list);
        assertEquals(kept, view.getIntExtra("DefectID", 0));
        DefectReportForm shown = Host.open(view);
        LinearLayout items = shown.findViewById(R.id.ll_defectreport_items);
        // The list holds check box and comment pairs in the order Brakes, Lights, Mirrors, Tyres,
        // so the Tyres box is child 6 (its fourth pair) and its comment is child 7.
        CheckBox tyres = (CheckBox) items.getChildAt(6);
        assertEquals("Tyres", tyres.getText().toString());
        // A stored report opens read only: its boxes are ticked but disabled, and the save button
        // is gone.
        assertTrue(tyres.isChecked() && !tyres.isEnabled());
        assertEquals("Worn", ((EditText) items.getChildAt(7)).getText().toString());
        assertEquals(View.GONE, shown.findViewById(R.id.btn_defectreport_save).getVisibility());

        // New > Truck: a truck-only check; once saved the list shows it
        Host.click(list, R.id.btn_defectreportlist_new);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Popup item 0 is the truck choice. It sets TRUCK_ONLY, and the isJobForm extra is present
        // and false, because the default true would fail the assertion.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        Intent truck = Host.next(list);
        assertTrue(truck.getBooleanExtra(DefectReportForm.TRUCK_ONLY, false));
        assertFalse(truck.getBooleanExtra("DefectReportForm.isJobForm", true));
        DefectReportForm form = Host.open(truck);
        sign(form, R.id.btn_defectreport_signature);
        Host.click(form, R.id.btn_defectreport_save);
        Host.returnResult(list, truck, form);
        // Handing the result back refreshes the list from one report to two.
        assertEquals(2, list.getListAdapter().getCount());

        Host.click(list, R.id.btn_defectreportlist_addhoc);
        assertEquals(DefectReportAddHocForm.class.getName(), Host.next(list).getComponent().getClassName());
    }

    /**
     * An ad hoc report with trailer TRL021 and a photo is saved and sent. The server records it as
     * AdHoc "1", and the photo arrives linked to the server's id for the new defect.
     */
    @Test
    public void adHocReportWithAPhotoIsSavedAndSentAndItsTrailerTakenOn() throws Exception {
        DefectReportAddHocForm form = Host.open(adHoc(loggedIn()));

        type(form, R.id.cbo_defectreportaddhoc_trailer, "TRL021");
        type(form, R.id.txt_defectreportaddhoc_odometer, "1050");
        sign(form, R.id.btn_defectreportaddhoc_signature);
        ((Spinner) form.findViewById(R.id.cbo_defectreportaddhoc_defectname)).setSelection(4);
        type(form, R.id.txt_defectreportaddhoc_comments, "Coupling loose");
        ((CheckBox) form.findViewById(R.id.chk_defectreportaddhoc_trailer)).setChecked(true);

        photo(form, "coupling.jpg");

        Host.click(form, R.id.btn_defectreportaddhoc_save);
        assertTrue(form.isFinishing());
        assertEquals(app.getString(R.string.Defect_report_sent), toast());
        // the stored report goes with it, as the first unsent one
        Map<String, String> sent = server.records("defect_reports").get(1);
        assertEquals("1", sent.get("AdHoc"));
        assertEquals("21", sent.get("TrailerID"));
        assertEquals("1050", sent.get("Odometer"));
        Map<String, String> defect = server.records("defects").get(1);
        assertEquals("Trailer coupling", defect.get("Name"));
        assertEquals("Coupling loose", defect.get("Comment"));
        assertEquals("0", defect.get("AppliesToTruck"));
        assertEquals("1", defect.get("AppliesToTrailer"));
        Map<String, String> file = server.records("defect_attachments").get(0);
        assertEquals("coupling.jpg", file.get("FileName"));
        assertEquals(defect.get("ID"), file.get("DefectID"));
        // After the save, the session trailer becomes 21 and truck 10's last odometer becomes
        // 1050.
        assertEquals(21, Global.getTrailer(app));
        assertEquals(1050, TruckDataTable.getLastOdo(app, 10));
    }

    /**
     * Each save meets the next failing check in a fixed order: trailer or solo, odometer,
     * signature, defect name, comment, then truck or trailer for the defect. Each fix moves the
     * refusal one step on, and nothing is stored or sent.
     */
    @Test
    public void adHocChecksRunInOrderAndShowTheFirstThatFails() {
        DefectReportAddHocForm form = Host.open(adHoc(loggedIn()));

        // The odometer is emptied, so that once the trailer check passes, the odometer check is
        // the one that fails.
        type(form, R.id.txt_defectreportaddhoc_odometer, "");
        Host.click(form, R.id.btn_defectreportaddhoc_save);
        assertEquals(app.getString(R.string.A_trailer_has_not_been_specified), toast());
        ((CheckBox) form.findViewById(R.id.chk_defectreportaddhoc_solo)).setChecked(true);
        Host.click(form, R.id.btn_defectreportaddhoc_save);
        assertEquals(app.getString(R.string.An_odometer_reading_has_not_been_specified), toast());
        type(form, R.id.txt_defectreportaddhoc_odometer, "1000");
        Host.click(form, R.id.btn_defectreportaddhoc_save);
        assertEquals(app.getString(R.string.A_signature_has_not_been_entered), toast());
        sign(form, R.id.btn_defectreportaddhoc_signature);
        Host.click(form, R.id.btn_defectreportaddhoc_save);
        assertEquals(app.getString(R.string.A_defect_name_has_not_been_entered), toast());
        ((Spinner) form.findViewById(R.id.cbo_defectreportaddhoc_defectname)).setSelection(1);
        Host.click(form, R.id.btn_defectreportaddhoc_save);
        assertEquals(app.getString(R.string.A_comment_has_not_been_entered_for_defect) + " 'Brakes'.", toast());
        type(form, R.id.txt_defectreportaddhoc_comments, "Soft pedal");
        Host.click(form, R.id.btn_defectreportaddhoc_save);
        assertEquals(app.getString(R.string.A_truck_or_trailer_has_not_been_set_for_defect) + " 'Brakes'.", toast());
        // solo: the trailer box cannot be ticked
        assertFalse(form.findViewById(R.id.chk_defectreportaddhoc_trailer).isEnabled());
        assertFalse(form.isFinishing());
        // Only the report stored by adHoc exists locally, and nothing reached the server.
        assertEquals(1, stored("reports"));
        assertEquals(0, server.records("defect_reports").size());
    }

    /**
     * The truck name AB12 matches no known truck, so the save is refused. Once the full name is
     * typed the save goes through, and solo means the trailer picked earlier is sent as an empty
     * TrailerID.
     */
    @Test
    public void adHocReportNeedsAKnownTruckAndSoloDropsAPickedTrailer() {
        MenuForm menu = loggedIn();
        // Keeps the session trailer from before, to show that a solo save leaves it unchanged.
        int trailer = Global.getTrailer(app);
        DefectReportAddHocForm form = Host.open(adHoc(menu));
        type(form, R.id.cbo_defectreportaddhoc_trailer, "TRL021");
        ((CheckBox) form.findViewById(R.id.chk_defectreportaddhoc_solo)).setChecked(true);
        fillIn(form);
        type(form, R.id.cbo_defectreportaddhoc_truck, "AB12");
        Host.click(form, R.id.btn_defectreportaddhoc_save);
        assertEquals(app.getString(R.string.A_valid_truck_has_not_been_selected), toast());
        assertEquals(1, stored("reports"));

        type(form, R.id.cbo_defectreportaddhoc_truck, "AB12CDE");
        Host.click(form, R.id.btn_defectreportaddhoc_save);
        assertTrue(form.isFinishing());
        Map<String, String> sent = server.records("defect_reports").get(1);
        assertEquals("10", sent.get("TruckID"));
        assertEquals("", sent.get("TrailerID"));
        assertEquals(trailer, Global.getTrailer(app));
    }

    @Test
    public void adHocAttachmentsOutlastATurnOfTheDevice() throws Exception {
        MenuForm menu = loggedIn();
        // Builds the form from the ad hoc intent, adds a photo, then recreates the activity as a
        // device turn would. The attachment count in the button label must survive the recreation,
        // and the photo must still be sent with the defect.
        ActivityController<DefectReportAddHocForm> screen = Robolectric.buildActivity(DefectReportAddHocForm.class, adHoc(menu)).setup();
        photo(screen.get(), "dent.jpg");
        DefectReportAddHocForm form = screen.recreate().get();
        assertEquals(app.getString(R.string.Attach) + " (1)", text(form, R.id.btn_defectreportaddhoc_attachments));

        ((CheckBox) form.findViewById(R.id.chk_defectreportaddhoc_solo)).setChecked(true);
        fillIn(form);
        Host.click(form, R.id.btn_defectreportaddhoc_save);
        assertTrue(form.isFinishing());
        Map<String, String> file = server.records("defect_attachments").get(0);
        assertEquals("dent.jpg", file.get("FileName"));
        assertEquals(server.records("defects").get(1).get("ID"), file.get("DefectID"));
    }
}
