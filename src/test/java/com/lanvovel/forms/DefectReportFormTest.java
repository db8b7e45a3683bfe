/*
 * Robolectric tests that open the defect check form from the menu or from the report list, tick
 * items, sign and save, then check the stored rows, the toasts and what the test server received.
 * The helpers items and mark read and change the form's item list, which holds pairs of views: a
 * check box at each even index, followed by its comment field. The tests use AppTest's logged-in
 * session, options and server, with the seeded truck AB12CDE and its trailers. When the service
 * answers, a saved report is sent at once; otherwise it stays unsent until the push screen sends
 * it.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.lanvovel.AppTest;
import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.DefectReportDataSet;
import com.lanvovel.dataobjects.DefectReportDataSet.DefectDataTable.DefectDataRow;
import com.lanvovel.dataobjects.DefectReportDataSet.DefectReportDataTable.DefectReportDataRow;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fargosystems.otg.R;

public class DefectReportFormTest extends AppTest {

    /**
     * Reads the checklist names by stepping two children at a time, so only the check boxes are
     * read and their comment fields are skipped; an empty list gives an empty result, as the
     * trailer-only test expects before a trailer is typed.
     */
    private static List<String> items(Activity form) {
        LinearLayout list = form.findViewById(R.id.ll_defectreport_items);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i += 2)
            names.add(((CheckBox) list.getChildAt(i)).getText().toString());
        return names;
    }

    /** Marks the checklist item of that name defective, with the comment. */
    private static void mark(Activity form, String name, String comment) {
        LinearLayout list = form.findViewById(R.id.ll_defectreport_items);
        // Uses the same pairwise walk as items, so the comment field is always the child right
        // after the matching check box; a name not in the list changes nothing, and a name listed
        // twice would be marked both times.
        for (int i = 0; i < list.getChildCount(); i += 2) {
            CheckBox item = (CheckBox) list.getChildAt(i);
            if (item.getText().toString().equals(name)) {
                item.setChecked(true);
                ((EditText) list.getChildAt(i + 1)).setText(comment);
            }
        }
    }

    /**
     * The service address first points at a port where no server runs, so the save cannot send.
     * The report must still be stored with an empty ProcessedDateTime, and the push screen must
     * send it once the address points at the test server.
     */
    @Test
    public void newTruckCheckWithOneDefectIsStoredLeftUnsentWhenNoServerAnswersAndPushedLater() {
        MenuForm menu = loggedIn();
        // Port 1 on the loopback address has no server here, so the send fails and the form falls
        // back to keeping the report for later.
        option("Service_Address", "http://127.0.0.1:1/services/deviceservice.asmx");
        Host.click(menu, R.id.cmd_menu_defects);
        DefectReportForm form = Host.open(Host.next(menu));

        // truck AB12CDE is of type 1: its names and those linked to no type, no trailer names
        assertEquals(List.of("Brakes", "Lights", "Mirrors", "Tyres"), items(form));
        mark(form, "Tyres", "Nearside front worn");
        sign(form, R.id.btn_defectreport_signature);
        Host.click(form, R.id.btn_defectreport_save);

        assertTrue(form.isFinishing());
        assertEquals(app.getString(R.string.Defect_Report_sending_failed_Will_retry_later), toast());
        DefectReportDataSet data = new DefectReportDataSet(app);
        data.defectReport.fill();
        data.defect.fill();
        // The truck id 10, driver 1 and odometer 1000 must match the session that loggedIn sets
        // up; NullDefects is false because one item was ticked.
        assertEquals(1, data.defectReport.getRowCount());
        DefectReportDataRow report = data.defectReport.getRows().get(0);
        assertEquals(10, report.getTruckId());
        assertEquals(1, report.getDriverId());
        assertEquals(1000, report.getOdometer());
        assertFalse(report.getNullDefects());
        assertEquals("", report.getProcessedDateTime());
        DefectDataRow defect = data.defect.getRows().get(0);
        assertEquals(1, data.defect.getRowCount());
        assertEquals("Tyres", defect.getName());
        assertEquals("Nearside front worn", defect.getComment());
        assertTrue(defect.getTruck());
        // The defect row is tied to its report only through DefectReportId, which must equal the
        // report row's own id.
        assertEquals(report.getID(), defect.getDefectReportId());
        assertTrue(DefectReportDataSet.isDefectReportExists(app));
        // No report has reached the server yet: the failed send stored it locally only.
        assertEquals(0, server.records("defect_reports").size());

        option("Service_Address", server.serviceAddress());
        shadowOf(menu).clickMenuItem(R.id.cmd_m_main_pushdata);
        PushDataForm push = Host.open(Host.next(menu));
        // Waits until the timer has put the unsent count in brackets on the button, because
        // reading the label earlier would miss the count.
        Host.awaitText(push, R.id.cmd_push_and_clear_sendDefectReport, "("); // its timer
        Button send = push.findViewById(R.id.cmd_push_and_clear_sendDefectReport);
        assertEquals(app.getString(R.string.Send_Defect_Report) + "(1)", send.getText().toString());
        Host.click(push, R.id.cmd_push_and_clear_sendDefectReport);

        // After the send the count drops from (1) to (0), and the server holds the report with
        // NullDefects as the string "0".
        assertEquals(app.getString(R.string.Send_Defect_Report) + "(0)", send.getText().toString());
        assertEquals("0", server.records("defect_reports").get(0).get("NullDefects"));
        assertEquals("Nearside front worn", server.records("defects").get(0).get("Comment"));
        // Refilling the table reads the row again, and a filled-in ProcessedDateTime marks it as
        // sent.
        data.defectReport.fill();
        assertFalse(data.defectReport.getRows().get(0).getProcessedDateTime().isEmpty());
    }

    /**
     * With Mandatory_Defect_Check_On_Login set to "1", the first intent the menu fires after login
     * is the defect form. Saving a report with nothing ticked and handing the result back must
     * clear the requirement and leave the menu open.
     */
    @Test
    public void mandatoryLoginCheckLetsTheDriverOnOnceAReportIsSaved() {
        server.putRow("options", Map.of("Name", "Mandatory_Defect_Check_On_Login", "Value", "1"));
        MenuForm menu = loggedIn();
        Intent check = Host.next(menu);
        assertEquals(DefectReportForm.class.getName(), check.getComponent().getClassName());
        assertTrue(General.isDefectLoginCheckRequired(app));

        DefectReportForm form = Host.open(check);
        sign(form, R.id.btn_defectreport_signature);
        Host.click(form, R.id.btn_defectreport_save);
        // Delivers the form's result to the menu as an activity result, which is where the menu
        // clears the login check.
        Host.returnResult(menu, check, form);

        assertFalse(menu.isFinishing());
        assertFalse(General.isDefectLoginCheckRequired(app));
        // no item marked: the report says no defects, and it was sent at once
        DefectReportDataSet data = new DefectReportDataSet(app);
        data.defectReport.fill();
        // No ticked item means NullDefects is true locally and "1" on the server.
        assertTrue(data.defectReport.getRows().get(0).getNullDefects());
        assertEquals("1", server.records("defect_reports").get(0).get("NullDefects"));
    }

    /**
     * Trailer TRL022 has trailer type 3, which has no item names, so the list keeps only the
     * truck's names.
     */
    @Test
    public void truckWithATrailerWhoseTypeHasNoNamesListsTheTrucksNames() {
        server.putRow("trailers", Map.of("ID", "22", "TrailerName", "TRL022", "TrailerTypeID", "3"));
        MenuForm menu = loggedIn();
        Host.click(menu, R.id.cmd_menu_defects);
        DefectReportForm form = Host.open(Host.next(menu));
        type(form, R.id.cbo_defectreport_trailer, "TRL022");
        assertEquals(List.of("Brakes", "Lights", "Mirrors", "Tyres"), items(form));
    }

    /**
     * A ticked item with an empty comment is refused. The toast names the item in quotes and ends
     * with a full stop, the form stays open, and no report row is written.
     */
    @Test
    public void markedDefectWithoutCommentIsRefused() {
        MenuForm menu = loggedIn();
        Host.click(menu, R.id.cmd_menu_defects);
        DefectReportForm form = Host.open(Host.next(menu));
        mark(form, "Brakes", "");
        sign(form, R.id.btn_defectreport_signature);
        Host.click(form, R.id.btn_defectreport_save);

        assertFalse(form.isFinishing());
        assertEquals(app.getString(R.string.A_comment_has_not_been_entered_for_defect) + " 'Brakes'.", toast());
        DefectReportDataSet data = new DefectReportDataSet(app);
        data.defectReport.fill();
        assertEquals(0, data.defectReport.getRowCount());
    }

    /**
     * A first report is saved, so the menu's Defects button then opens the report list rather than
     * a new form.
     */
    @Test
    public void trailerCheckFromTheListPopupListsTheTrailersItemsAndIsSent() {
        MenuForm menu = loggedIn();
        Host.click(menu, R.id.cmd_menu_defects);
        DefectReportForm first = Host.open(Host.next(menu));
        sign(first, R.id.btn_defectreport_signature);
        Host.click(first, R.id.btn_defectreport_save);
        Host.click(menu, R.id.cmd_menu_defects);
        DefectReportListForm list = Host.open(Host.next(menu));
        Host.click(list, R.id.btn_defectreportlist_new);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Popup item 1 is the trailer choice, which the TRAILER_ONLY extra on the next intent
        // confirms.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        Intent request = Host.next(list);
        assertTrue(request.getBooleanExtra(DefectReportForm.TRAILER_ONLY, false));
        DefectReportForm form = Host.open(request);

        // With no trailer picked, a trailer-only check lists no items, and saving is refused with
        // the trailer toast.
        assertEquals(List.of(), items(form));
        sign(form, R.id.btn_defectreport_signature);
        Host.click(form, R.id.btn_defectreport_save);
        assertEquals(app.getString(R.string.A_trailer_has_not_been_specified), toast());
        // TRL020 is of trailer type 1
        type(form, R.id.cbo_defectreport_trailer, "TRL020");
        // Only the names of trailer type 1 are listed; truck-only names such as Brakes and Mirrors
        // do not appear.
        assertEquals(List.of("Lights", "Trailer coupling", "Tyres"), items(form));
        mark(form, "Tyres", "Offside rear flat");
        Host.click(form, R.id.btn_defectreport_save);
        Host.returnResult(list, request, form);

        assertTrue(form.isFinishing());
        assertEquals(2, list.getListAdapter().getCount());
        // The first report was sent first, so this trailer check is server record 1. Its defect is
        // defect record 0, because the first report had none.
        Map<String, String> report = server.records("defect_reports").get(1);
        assertEquals("20", report.get("TrailerID"));
        assertEquals("0", report.get("AdHoc"));
        Map<String, String> defect = server.records("defects").get(0);
        assertEquals("Tyres", defect.get("Name"));
        assertEquals("0", defect.get("AppliesToTruck"));
        assertEquals("1", defect.get("AppliesToTrailer"));
        // Saving a trailer check also sets the session's current trailer to the trailer on the
        // report, id 20.
        assertEquals(20, Global.getTrailer(app));
    }
}
