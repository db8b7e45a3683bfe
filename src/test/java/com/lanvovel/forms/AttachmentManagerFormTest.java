/*
 * Tests attaching files to a new defect report through the attachment manager. Files written to
 * external storage are picked in the file explorer, and pictures come from the camera screen. Each
 * result is returned from the explorer or camera to the manager, and from the manager to the
 * report, using the intent that opened each screen. Stored attachments are checked in
 * BlobDataTable and by reading a tapped attachment through the content provider.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.lanvovel.AppTest;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.BlobDataTable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import fargosystems.otg.R;

public class AttachmentManagerFormTest extends AppTest {

    private DefectReportForm report;
    private Intent request;

    /** A new defect report, as the menu's Defects button opens it with no report stored. */
    private void newReport() {
        MenuForm menu = loggedIn();
        Host.click(menu, R.id.cmd_menu_defects);
        report = Host.open(Host.next(menu));
    }

    /** The attachment manager as the report's Attach button opens it. */
    private AttachmentManagerForm manager() {
        Host.click(report, R.id.btn_defectreport_attachments);
        request = Host.next(report);
        return Host.open(request);
    }

    /**
     * Clicks a list row using a view the adapter builds, then idles the main looper so the click's
     * work is done before the next check.
     */
    private static void tap(ListActivity screen, int position) {
        ListView list = screen.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes size bytes to external storage, each byte set to the name's first character, and
     * returns them so they can be compared with what is read back.
     */
    private static byte[] file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) name.charAt(0));
        Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), bytes);
        return bytes;
    }

    /** Add File, then the file picked in the storage browser; the manager hands the list back. */
    private void add(String name) {
        AttachmentManagerForm manager = manager();
        tap(manager, 0);
        Intent browse = Host.next(manager);
        FileExplorerForm explorer = Host.open(browse);
        ListView files = explorer.getListView();
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (files.getAdapter().getItem(i).equals(name)) tap(explorer, i);
        Host.returnResult(manager, browse, explorer);
        Host.returnResult(report, request, manager);
    }

    /** Taps an attachment: the bytes that the viewer chosen by the user reads through the provider. */
    private byte[] open(AttachmentManagerForm manager, int position) throws Exception {
        tap(manager, position);
        // The manager starts a chooser, so the view intent is taken from its EXTRA_INTENT extra.
        Intent view = Host.next(manager).getParcelableExtra(Intent.EXTRA_INTENT);
        // The data URI must carry the app's provider authority, so the bytes are read through the
        // provider rather than from a path.
        assertEquals("fargosystems.otg.provider", view.getData().getAuthority());
        return app.getContentResolver().openInputStream(view.getData()).readAllBytes();
    }

    private BlobDataTable blobs() {
        // A new table is empty until fill() loads it, so each call reads the stored rows afresh.
        BlobDataTable table = new BlobDataTable(app);
        table.fill();
        return table;
    }

    private String attachText() {
        return ((Button) report.findViewById(R.id.btn_defectreport_attachments)).getText().toString();
    }

    @Test
    public void fileFromStorageIsAttachedOpenedThroughTheProviderAndDeleted() throws Exception {
        byte[] note = file("note.docx", 1000);
        newReport();
        add("note.docx");
        // The Attach label shows the attachment count in parentheses and drops the count at zero.
        assertEquals(app.getString(R.string.Attach) + " (1)", attachText());

        AttachmentManagerForm manager = manager();
        ListView list = manager.getListView();
        assertEquals(3, list.getAdapter().getCount()); // Add File, Add Picture, the note
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("note.docx", ((TextView) row.findViewById(R.id.lbl_layout_gridrow)).getText().toString());
        // Row 0 (Add File) hides its delete button, while the note's delete button is clicked
        // below.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.cmd_layout_gridrow).getVisibility());
        assertArrayEquals(note, open(manager, 2));

        // Deleting from the row removes the blob row at once, before the manager is closed.
        row.findViewById(R.id.cmd_layout_gridrow).performClick();
        assertEquals(0, blobs().getRowCount());
        // Back finishes the manager, and its result is returned so that the report relabels its
        // button.
        manager.onBackPressed();
        Host.returnResult(report, request, manager);
        assertEquals(app.getString(R.string.Attach), attachText());
    }

    @Test
    public void pictureFromTheCameraIsAttachedUnderTheNameTyped() {
        newReport();
        AttachmentManagerForm manager = manager();
        tap(manager, 1);
        Intent shoot = Host.next(manager);
        CameraForm camera = Host.open(shoot);
        Host.click(camera, R.id.cmd_camera_camera);
        Host.click(camera, R.id.cmd_camera_save);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("trailer-seal.jpg");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Host.returnResult(manager, shoot, camera);
        Host.returnResult(report, request, manager);

        assertEquals(app.getString(R.string.Attach) + " (1)", attachText());
        BlobDataTable.BlobDataRow picture = blobs().getRows().get(0);
        assertEquals("trailer-seal.jpg", picture.getFilename());
        assertTrue(picture.getBlob().length > 0);
    }

    @Test
    public void filesOverFiveMegabytesAreRefusedBigOnesAreKeptOutsideTheDatabaseAndTheTotalIsCapped() throws Exception {
        // Worked sizes: the 6 MB file is over the per-file limit, and each 3 MB file is taken
        // because the check looks at what is already attached (0 MB, then 3 MB). After those two,
        // 6 MB is attached, so even the 100-byte memo is refused, leaving 2 rows.
        file("huge.pdf", 6 * 1024 * 1024);
        byte[] scan = file("scan.pdf", 3 * 1024 * 1024);
        file("plan.pdf", 3 * 1024 * 1024);
        file("memo.pdf", 100);
        newReport();

        add("huge.pdf");
        assertEquals(app.getString(R.string.Files_must_not_exceed_the_maximum_limit), toast());
        // The refused file leaves no row behind.
        assertEquals(0, blobs().getRowCount());

        add("scan.pdf");
        add("plan.pdf"); // 3 MB were attached: still under the 5 MB in total
        BlobDataTable.BlobDataRow stored = blobs().getRows().get(0);
        assertTrue(stored.isStoredInFileSystem()); // over 1 MB: in a file of the app's, not in the database
        assertTrue(stored.getFilename().startsWith(app.getFilesDir().getPath()));
        add("memo.pdf");
        assertEquals(app.getString(R.string.The_maximimum_attachment_size_has_been_reached), toast());
        assertEquals(2, blobs().getRowCount());

        // Position 2 is the first attachment after the two add rows; its bytes, read from the
        // app's file, match scan.pdf.
        assertArrayEquals(scan, open(manager(), 2));
    }
}
