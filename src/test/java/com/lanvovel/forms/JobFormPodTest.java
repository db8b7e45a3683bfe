/*
 * Robolectric tests for the job form's POD tab (index 3): contact name, signature or paper POD
 * photo, terms, attachments, saving and locking, the export seal check, and the POD menu's print
 * and clear items. openJob logs in and syncs jobs on each call and keeps the menu, so a later
 * syncJobs can send local changes. arrive starts the job with odometer 1000 and arrives at the
 * first waypoint, and waypoint reads one waypoint row back from the local table. Job 1001's first
 * waypoint has id 3001.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.lanvovel.AppTest;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable.WaypointDataRow;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import fargosystems.otg.R;

public class JobFormPodTest extends AppTest {

    private MenuForm menu;

    /** Logged in and the jobs synced (PushDataForm "Sync jobs"), then the job opened from JobsForm. */
    private JobForm openJob(int assignmentId) {
        menu = loggedIn();
        syncJobs(menu);
        return openJob(menu, assignmentId);
    }

    /** Starts the job (odometer 1000) and arrives at its first waypoint. */
    private static void arrive(JobForm form) {
        // The first press of Arrived opens the odometer prompt that starts the job; only the
        // second press records the arrival.
        Host.click(form, R.id.cmd_job_waypoint_arrived);
        AlertDialog odometer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(odometer).getView()).setText("1000");
        press(odometer, DialogInterface.BUTTON_POSITIVE);
        Host.click(form, R.id.cmd_job_waypoint_arrived);
    }

    private static TabHost tab(JobForm form, int index) {
        TabHost tabs = form.findViewById(R.id.th_job);
        tabs.setCurrentTab(index);
        ShadowLooper.idleMainLooper();
        return tabs;
    }

    private WaypointDataRow waypoint(int waypointId) {
        WaypointDataTable table = new WaypointDataTable(app);
        table.fillByWaypointID(waypointId);
        // Expects the waypoint id to exist; for an unknown id, get(0) throws.
        return table.getRows().get(0);
    }

    /** Attaches a file from external storage through AttachmentManagerForm and FileExplorerForm. */
    private static void attach(JobForm form, String name, byte[] content) throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), content);
        Host.click(form, R.id.cmd_job_pod_attach);
        Intent managerIntent = Host.next(form);
        AttachmentManagerForm manager = Host.open(managerIntent);
        shadowOf(manager.getListView()).performItemClick(0); // "add file"
        Intent explorerIntent = Host.next(manager);
        FileExplorerForm explorer = Host.open(explorerIntent);
        ListView files = explorer.getListView();
        for (int i = 0; i < files.getCount(); i++)
            if (files.getItemAtPosition(i).equals(name)) shadowOf(files).performItemClick(i);
        // Results go back from the innermost screen outwards: explorer to manager, then manager to
        // form.
        Host.returnResult(manager, explorerIntent, explorer);
        Host.returnResult(form, managerIntent, manager);
    }

    /**
     * The signature needs a name first. Once signed, the paper POD button is disabled, and leaving
     * the tab stores the fields without a POD time.
     */
    @Test
    public void podIsCapturedWithNameSignatureAndTerms() {
        JobForm form = openJob(1001);
        arrive(form);
        tab(form, 3);
        Host.click(form, R.id.cmd_job_pod_signature);
        assertEquals(app.getString(R.string.Enter_name_before_pod_signature), toast());

        type(form, R.id.txt_job_pod_name, "J Bloggs");
        type(form, R.id.txt_job_pod_email, "london@demo-haulage.example");
        sign(form, R.id.cmd_job_pod_signature);
        assertEquals(app.getString(R.string.View_Signature), text(form, R.id.cmd_job_pod_signature));
        assertFalse(form.findViewById(R.id.cmd_job_pod_paper_pod).isEnabled());
        Host.click(form, R.id.cmd_job_pod_terms);
        assertEquals("Goods received in good order and condition unless noted.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        type(form, R.id.txt_job_pod_observations, "Two pallets re-wrapped");
        tab(form, 0); // leaving the POD tab saves it
        WaypointDataRow row = waypoint(3001);
        assertEquals("J Bloggs", row.getPODName());
        assertEquals("london@demo-haulage.example", row.getPODEmail());
        assertEquals("Two pallets re-wrapped", row.getPODObservations());
        assertNotNull(row.getPODSignature());
        assertFalse(row.isSignaturePOD());
        // The seal-intact box starts ticked, so an untouched form stores the seal as intact.
        assertTrue(row.getPODSealIntact());
        // No POD time yet, because only the save button stamps it.
        assertEquals("", row.getPODDateTime());
    }

    /**
     * A paper POD also needs a name. The camera picture is stored as the POD signature bytes with
     * isSignaturePOD set, and it blocks the signature button. Pressing the button again opens the
     * image viewer with the same bytes.
     */
    @Test
    public void paperPodIsTakenWithTheCameraAndViewed() {
        JobForm form = openJob(1001);
        arrive(form);
        tab(form, 3);
        Host.click(form, R.id.cmd_job_pod_paper_pod);
        assertEquals(app.getString(R.string.Enter_name_before_pod_paper), toast());

        type(form, R.id.txt_job_pod_name, "J Bloggs");
        Host.click(form, R.id.cmd_job_pod_paper_pod);
        Intent cameraIntent = Host.next(form);
        CameraForm camera = Host.open(cameraIntent);
        Host.click(camera, R.id.cmd_camera_camera);
        Host.click(camera, R.id.cmd_camera_save);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Host.returnResult(form, cameraIntent, camera);

        WaypointDataRow row = waypoint(3001);
        assertTrue(row.isSignaturePOD());
        assertTrue(row.getPODSignature().length > 0);
        assertEquals(app.getString(R.string.View_Paper_POD), text(form, R.id.cmd_job_pod_paper_pod));
        assertFalse(form.findViewById(R.id.cmd_job_pod_signature).isEnabled());

        Host.click(form, R.id.cmd_job_pod_paper_pod);
        Intent viewer = Host.next(form);
        assertEquals(ImageViewerForm.class.getName(), viewer.getComponent().getClassName());
        assertEquals(row.getPODSignature().length, viewer.getByteArrayExtra("ImageBlob").length);
        assertFalse(Host.open(viewer).isFinishing());
    }

    @Test
    public void savedPodIsLockedAndSentWithItsAttachmentByTheJobSync() throws Exception {
        JobForm form = openJob(1001);
        arrive(form);
        tab(form, 3);
        type(form, R.id.txt_job_pod_name, "J Bloggs");
        sign(form, R.id.cmd_job_pod_signature);
        attach(form, "cmr.pdf", "%PDF-1.4 cmr".getBytes());
        assertEquals(app.getString(R.string.Attach) + " (1)", text(form, R.id.cmd_job_pod_attach));
        Host.click(form, R.id.cmd_job_pod_save);

        // Answering no to the depart question stamps the POD time but leaves DepartedDateTime
        // empty.
        press(dialog(R.string.Waypoint_Depart_Question), DialogInterface.BUTTON_NEGATIVE);
        assertNotEquals("", waypoint(3001).getPODDateTime());
        assertEquals("", waypoint(3001).getDepartedDateTime());
        // Once saved, the POD is locked: save and the name field are disabled.
        assertFalse(form.findViewById(R.id.cmd_job_pod_save).isEnabled());
        assertFalse(form.findViewById(R.id.txt_job_pod_name).isEnabled());

        // Syncing with the same menu sends the waypoint's POD fields and the attached file as a
        // Base64 blob keyed by WaypointID 3001.
        syncJobs(menu);
        Map<String, String> sent = server.row("waypoints", "3001");
        assertEquals("J Bloggs", sent.get("PODName"));
        assertNotEquals("", sent.get("PODDateTime"));
        assertNotEquals("", sent.get("PODSignature"));
        Map<String, String> blob = server.records("waypoint_blobs").get(0);
        assertEquals("3001", blob.get("WaypointID"));
        assertEquals("%PDF-1.4 cmr", new String(Base64.getDecoder().decode(blob.get("Base64"))));
    }

    /**
     * Save is refused, with no POD time, until there is both a name and a signature. With the seal
     * box cleared, the POD time is stamped only after the broken-seal question is answered yes,
     * and the depart question then follows.
     */
    @Test
    public void podSaveNeedsNameAndSignatureAndConfirmsABrokenSeal() {
        JobForm form = openJob(1001);
        arrive(form);
        tab(form, 3);
        Host.click(form, R.id.cmd_job_pod_save);
        assertEquals(app.getString(R.string.You_must_enter_a_contact_name_and_signature), toast());
        type(form, R.id.txt_job_pod_name, "J Bloggs");
        Host.click(form, R.id.cmd_job_pod_save);
        assertEquals(app.getString(R.string.You_must_enter_a_contact_name_and_signature), toast());
        assertEquals("", waypoint(3001).getPODDateTime());
        assertTrue(form.findViewById(R.id.cmd_job_pod_save).isEnabled());

        sign(form, R.id.cmd_job_pod_signature);
        ((CheckBox) form.findViewById(R.id.chk_job_pod_seal_intact)).setChecked(false);
        Host.click(form, R.id.cmd_job_pod_save);
        assertEquals("", waypoint(3001).getPODDateTime());
        press(dialog(R.string.Seal_not_intact_Contine_question), DialogInterface.BUTTON_POSITIVE);
        dialog(R.string.Waypoint_Depart_Question);
        assertNotEquals("", waypoint(3001).getPODDateTime());
        assertFalse(waypoint(3001).getPODSealIntact());
    }

    /**
     * Trunk 2001 as job type 2 with no seal numbers blocks the POD tab: selecting it falls back to
     * tab 0, and the dialog's OK moves to tab 2. Once seal numbers are synced, the tab opens, and
     * its fields stay disabled until arrival unless Optional_Times and Hide_Waypoint_Times are
     * both "1".
     */
    @Test
    public void podTabNeedsExportNumbersAndOpensOnArrivalOrWithHiddenTimes() {
        server.putRow("trunks", Map.of("TrunkID", "2001", "JobTypeID", "2", "PackageSealNumbers", ""));
        JobForm form = openJob(1001);
        TabHost tabs = tab(form, 3);
        assertEquals(0, tabs.getCurrentTab());
        press(dialog(R.string.A_container_and_seal_number_are_required_before_you_enter_a_POD_Please_enter_these_and_then_return_here_to_save_the_signature),
                DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, tabs.getCurrentTab());

        server.putRow("trunks", Map.of("TrunkID", "2001", "PackageSealNumbers", "SEAL-9"));
        syncJobs(menu);
        // Syncing the changed trunk closes the open job, so it is opened again from the same menu.
        assertTrue(form.isFinishing()); // the update closes the job
        form = openJob(menu, 1001);
        assertEquals(3, tab(form, 3).getCurrentTab());
        assertFalse(form.findViewById(R.id.txt_job_pod_name).isEnabled()); // not arrived yet

        option("Optional_Times", "1");
        option("Hide_Waypoint_Times", "1");
        form = openJob(menu, 1001);
        tab(form, 3);
        assertTrue(form.findViewById(R.id.txt_job_pod_name).isEnabled());
        assertTrue(form.findViewById(R.id.cmd_job_pod_save).isEnabled());
    }

    @Test
    public void podMenuPrintsTheTransportOrderAndClearsThePod() throws Exception {
        JobForm form = openJob(1001);
        arrive(form);
        tab(form, 3);
        type(form, R.id.txt_job_pod_name, "J Bloggs");
        sign(form, R.id.cmd_job_pod_signature);
        shadowOf(form).clickMenuItem(R.id.cmd_m_pod_print);
        // Printing before the POD is saved only asks for a save.
        dialog(R.string.Please_save_this_POD_before_printing_the_Transport_Order);

        // Clearing a paper POD when none was taken leaves the drawn signature in place, while
        // clearing the signature sets the label back and enables the paper POD button. A full
        // clear, stored when the tab is left, empties the name and the signature.
        shadowOf(form).clickMenuItem(R.id.cmd_m_pod_clear_paper_pod); // no paper POD: the signature stays
        assertEquals(app.getString(R.string.View_Signature), text(form, R.id.cmd_job_pod_signature));
        shadowOf(form).clickMenuItem(R.id.cmd_m_pod_clear_signature);
        assertEquals(app.getString(R.string.Sign_POD), text(form, R.id.cmd_job_pod_signature));
        assertTrue(form.findViewById(R.id.cmd_job_pod_paper_pod).isEnabled());
        shadowOf(form).clickMenuItem(R.id.cmd_m_pod_clear);
        assertEquals("", ((EditText) form.findViewById(R.id.txt_job_pod_name)).getText().toString());
        tab(form, 0);
        assertNull(waypoint(3001).getPODSignature());
        assertEquals("", waypoint(3001).getPODName());

        tab(form, 3);
        type(form, R.id.txt_job_pod_name, "J Bloggs");
        sign(form, R.id.cmd_job_pod_signature);
        Host.click(form, R.id.cmd_job_pod_save);
        press(dialog(R.string.Waypoint_Depart_Question), DialogInterface.BUTTON_NEGATIVE);
        tab(form, 3);
        // After the save, both print items wrap an ACTION_SEND for the text file written to
        // external storage in a chooser's EXTRA_INTENT. The file's content URI comes from the
        // app's file provider, and its text holds T-2001 and the contact name.
        for (int item : new int[] {R.id.cmd_m_pod_print, R.id.cmd_m_pod_print_EN}) {
            shadowOf(form).clickMenuItem(item);
            Intent send = Host.next(form).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            assertEquals("fargosystems.otg.provider", uri.getAuthority());
            assertEquals("/external/TOPSOTGPOD.txt", uri.getPath());
            String order = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "TOPSOTGPOD.txt").toPath()));
            assertTrue(order.startsWith("TRANSPORT ORDER\n"));
            assertTrue(order.contains("T-2001"));
            assertTrue(order.contains("J Bloggs"));
        }
        // A saved POD cannot be cleared: the toast refuses, and the name stays.
        shadowOf(form).clickMenuItem(R.id.cmd_m_pod_clear);
        assertEquals(app.getString(R.string.POD_Cannot_Be_Cleared), toast());
        assertEquals("J Bloggs", ((EditText) form.findViewById(R.id.txt_job_pod_name)).getText().toString());
    }
}
