/*
 * Robolectric tests for the job form's files tab and for the camera screen used to add pictures.
 * open logs in and syncs jobs on its first call in a test, then reuses that menu, so later calls
 * only reopen the job. filesTab selects tab index 4 and runs the main looper so the tab's work
 * completes, and files reads back the file names the test server holds for one assignment. The
 * nested shadows, chosen per test through @Config, change how Camera and SurfaceView behave: a
 * late picture callback, no back camera, and a holder with a real Surface.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvovel.AppTest;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import fargosystems.otg.R;

public class JobFormFilesTest extends AppTest {

    /**
     * Null until the first open in a test; kept so that reopening the job uses the same session
     * and skips another login and sync.
     */
    private MenuForm menu;

    /** Logged in, the jobs synced (PushDataForm "Sync jobs"); then the job as JobsForm opens it. */
    private JobForm open(int assignmentId) {
        if (menu == null) {
            menu = loggedIn();
            syncJobs(menu);
        }
        return openJob(menu, assignmentId);
    }

    private static TabHost filesTab(JobForm form) {
        TabHost tabs = form.findViewById(R.id.th_job);
        // Index 4 is the files tab; the main looper is run so that work posted when the tab opens
        // is done before the test reads it.
        tabs.setCurrentTab(4);
        ShadowLooper.idleMainLooper();
        return tabs;
    }

    private static String tabTitle(TabHost tabs) {
        return ((TextView) tabs.getTabWidget().getChildTabViewAt(4).findViewById(android.R.id.title)).getText().toString();
    }

    private List<String> files(int assignmentId) {
        // Keeps the server's attachment records whose AssignmentID equals the id as a string, in
        // server order, and returns only their file names.
        return server.records("attachments").stream()
                .filter(a -> a.get("AssignmentID").equals(String.valueOf(assignmentId))).map(a -> a.get("FileName")).toList();
    }

    private static boolean shown(Activity form, int id) {
        return form.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void jobFilesAreListedOpenedAndAddedFromStorageAndCamera() throws Exception {
        JobForm form = open(1001);
        TabHost tabs = filesTab(form);
        assertEquals("FILES (1)", tabTitle(tabs));
        ListView list = form.findViewById(R.id.job_attachments_list);
        assertTrue(shown(form, R.id.job_attachments_list));
        assertEquals(1, list.getAdapter().getCount());

        // Tapping a file row opens an ACTION_VIEW intent on that file's URL under the test
        // server's /files/ path.
        shadowOf(list).performItemClick(0);
        Intent view = Host.next(form);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith(server.baseUrl() + "/files/"));
        assertTrue(view.getDataString().endsWith("/delivery-note.txt"));

        // Puts a file into external storage so the file explorer lists it by name.
        Files.write(new File(Environment.getExternalStorageDirectory(), "manifest.txt").toPath(), "Seal SEAL-123456".getBytes());
        Host.click(form, R.id.cmd_job_add_attachment);
        Intent explorerIntent = Host.next(form);
        FileExplorerForm explorer = Host.open(explorerIntent);
        ListView storage = explorer.getListView();
        for (int i = 0; i < storage.getCount(); i++)
            if (storage.getItemAtPosition(i).equals("manifest.txt")) shadowOf(storage).performItemClick(i);
        Host.returnResult(form, explorerIntent, explorer);
        assertEquals(List.of("delivery-note.txt", "manifest.txt"), files(1001));
        // The second attachment record's Base64 decodes back to the bytes written to the file.
        assertEquals("Seal SEAL-123456", new String(Base64.getDecoder().decode(server.records("attachments").get(1).get("Base64"))));

        Host.click(form, R.id.cmd_job_add_camera_image);
        Intent cameraIntent = Host.next(form);
        CameraForm camera = Host.open(cameraIntent);
        Host.click(camera, R.id.cmd_camera_camera);
        Host.click(camera, R.id.cmd_camera_save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Host.returnResult(form, cameraIntent, camera);
        // The picture becomes the third job file, with a .jpg name, and both the tab title and the
        // list show three.
        assertEquals(3, files(1001).size());
        assertTrue(files(1001).get(2).endsWith(".jpg"));
        assertEquals("FILES (3)", tabTitle(tabs));
        assertEquals(3, list.getAdapter().getCount());
        // the picture is a job file, not the waypoint's paper POD
        WaypointDataTable waypoints = new WaypointDataTable(app);
        waypoints.fillByAssignmentID(1001);
        assertNull(waypoints.getRows().get(0).getPODSignature());
        assertFalse(waypoints.getRows().get(0).isSignaturePOD());
        assertTrue(form.findViewById(R.id.cmd_job_pod_signature).isEnabled());
    }

    @Test
    public void filesTabShowsSignInAndAccessErrorsAndIsLeftOutWithoutItsUrl() {
        // The first open logs in and syncs; the changed options then apply to each later open of
        // the job.
        open(1001);
        option("CCC_ID", "NOSUCH");
        JobForm form = open(1001);
        filesTab(form);
        // An unknown CCC_ID shows the sign-in error; the list and the progress view stay hidden.
        assertTrue(shown(form, R.id.job_attachments_tops_web_auth_error));
        assertFalse(shown(form, R.id.job_attachments_list));
        assertFalse(shown(form, R.id.job_attachments_progress));

        option("CCC_ID", server.cccId());
        option("Attached_Documents_URL", "http://127.0.0.1:1");
        form = open(1001);
        filesTab(form);
        // A URL where no server answers shows the access error instead of the sign-in error.
        assertTrue(shown(form, R.id.job_attachments_tops_web_access_error));
        assertFalse(shown(form, R.id.job_attachments_tops_web_auth_error));
        assertFalse(shown(form, R.id.job_attachments_list));

        option("Attached_Documents_URL", "");
        form = open(1001);
        // With no documents URL, the job has four tabs, indices 0 to 3, so there is no files tab.
        assertEquals(4, ((TabHost) form.findViewById(R.id.th_job)).getTabWidget().getTabCount());
    }

    /** A camera that hands the picture over after takePicture returns, as a device does. */
    @Implements(Camera.class)
    public static class SlowCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Posts the real shadow's takePicture to the main looper, so the picture callbacks run
            // only when the looper is next run.
            new Handler(Looper.getMainLooper()).post(() -> super.takePicture(shutter, raw, jpeg));
        }
    }

    /** A device with no back-facing camera: Camera.open() gives null. */
    @Implements(Camera.class)
    public static class NoBackCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    /** A preview surface that exists, as on a device (Robolectric's holder has none). */
    @Implements(SurfaceView.class)
    public static class LiveSurface extends ShadowSurfaceView {
        /**
         * A fake holder whose getSurface builds a new Surface on each call.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * After the shutter button, save stays hidden until the looper runs and delivers the late
     * picture callback.
     */
    @Test
    @Config(shadows = SlowCamera.class)
    public void saveIsOfferedOnlyOnceThePictureHasArrived() {
        CameraForm camera = Host.open(CameraForm.class);
        camera.findViewById(R.id.cmd_camera_camera).performClick();
        assertFalse(shown(camera, R.id.cmd_camera_save));
        ShadowLooper.idleMainLooper();
        assertTrue(shown(camera, R.id.cmd_camera_save));
    }

    /**
     * With Camera.open giving null, tapping the preview changes nothing and the shutter button
     * stays shown.
     */
    @Test
    @Config(shadows = NoBackCamera.class)
    public void tappingThePreviewWithoutACameraDoesNothing() {
        CameraForm camera = Host.open(CameraForm.class);
        Host.click(camera, R.id.sfc_camera_camera);
        assertTrue(shown(camera, R.id.cmd_camera_camera));
    }

    /**
     * A surface change of 480 by 800 sets the camera's display orientation to 90, read through the
     * form's mcmCamera field. After the activity is paused, stopped and resumed and a new surface
     * change arrives, the camera opened again must have the same orientation.
     */
    @Test
    @Config(shadows = LiveSurface.class)
    public void theCameraOpenedAgainOnReturnIsSetUpLikeTheFirst() {
        ActivityController<CameraForm> screen = Robolectric.buildActivity(CameraForm.class).setup();
        ShadowSurfaceView.FakeSurfaceHolder surface = (ShadowSurfaceView.FakeSurfaceHolder)
                ((SurfaceView) screen.get().findViewById(R.id.sfc_camera_camera)).getHolder();
        surface.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
        assertEquals(90, shadowOf((Camera) ReflectionHelpers.getField(screen.get(), "mcmCamera")).getDisplayOrientation());

        screen.pause().stop().restart().resume(); // another app had the screen
        surface.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800); // the preview surface is made anew
        assertEquals(90, shadowOf((Camera) ReflectionHelpers.getField(screen.get(), "mcmCamera")).getDisplayOrientation());
    }
}
