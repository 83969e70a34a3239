/*
 * Exercises the camera, EMMC and DDR item screens. startTest stores a test_type and asserts that
 * GlobalVariableApp.startRunInTest opens the matching screen, then builds that screen from the
 * started intent. The camera run is driven by calling the preview's surface callback and advancing
 * the looper clock. EMMC rounds are played by running the external activity it asks for and
 * handing back its result. DDR is checked through the recovery command and the result file read at
 * the next boot. Tallies accumulate across runs in one test, because the report is never cleared.
 */
package com.obvonor.runintest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obvonor.runintest.stubs.StandIns;
import com.stability.camerastability.EMMCTestExtActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The camera, EMMC and DDR tests. */
public class ItemTest extends HostTest {
    /**
     * A relative path, so it resolves against the working directory. The camera run writes its
     * photos here and deletes the folder when the preview goes away.
     */
    private static final File IMAGES = new File("data/data/com.obvonor.runintest/img");

    private <T extends Activity> ActivityController<T> startTest(int testType, Class<T> screen) {
        prefs().edit().putInt("test_type", testType).commit();
        global().startRunInTest();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), className(started));
        return Robolectric.buildActivity(screen, started).setup();
    }

    /**
     * Registers a camera under the given id; back cameras get orientation 90 and the others 270.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static Camera.Parameters backCamera() {
        // Camera.open takes an id, and CAMERA_FACING_BACK equals 0, the id these tests give the
        // back camera. The camera is released at once so the next open succeeds.
        Camera back = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera.Parameters parameters = back.getParameters();
        back.release();
        return parameters;
    }

    /** The back camera (id 0) zooms in four steps and is at step 1; flash null: it has no flash. */
    private static void zoomingBackCamera(String flash) {
        // Parameters set here are what the screen later gets from id 0, and what backCamera reads
        // back to check they were restored.
        Camera back = Camera.open(0);
        Camera.Parameters parameters = back.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "3");
        parameters.set("zoom-ratios", "100,150,200,300");
        parameters.setZoom(1);
        if (flash == null) {
            // With both flash keys removed, the camera reports no flash at all.
            parameters.remove("flash-mode");
            parameters.remove("flash-mode-values");
        } else {
            parameters.setFlashMode(flash);
        }
        back.setParameters(parameters);
        back.release();
    }

    /**
     * Takes the first callback registered on the preview's fake holder. Calling surfaceCreated or
     * surfaceDestroyed on it plays the window appearing or going.
     */
    private SurfaceHolder.Callback surface(CameraTestHuaweiActivity screen) {
        SurfaceView preview = screen.findViewById(R.id.camera_preview);
        return shadowOf(preview).getFakeSurfaceHolder().getCallbacks().iterator().next();
    }

    @Test
    public void cameraTakesBackAndFrontPhotosThenRestoresTheBackCameraAndHandsOn() {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Flash auto and zoom step 1 are set beforehand so the test can check both come back
        // unchanged.
        zoomingBackCamera(Camera.Parameters.FLASH_MODE_AUTO);
        GlobalVariableApp.deleteoneFile(IMAGES.getPath());
        IMAGES.getParentFile().mkdirs(); // the app's data folder, as on the device
        // With quick test on, the whole camera run finishes within the 1000 ms of looper time
        // advanced below.
        GlobalVariableApp.mIsQuickTest = true;

        ActivityController<CameraTestHuaweiActivity> camera = startTest(GlobalVariableApp.TEST_TYPE_CAMERA, CameraTestHuaweiActivity.class);
        SurfaceHolder.Callback window = surface(camera.get());
        window.surfaceCreated(null);
        clock(1000);
        assertTrue(camera.get().isFinishing());
        // Five rounds of two back shots and one front shot give 10 back, 5 front and 15 photos in
        // all. Shots are numbered per camera, so the highest names are 10_back and 5_front.
        assertEquals("two back shots (zoom in, out) a front shot", "0/10", result(GlobalVariableApp.CAMERA_BACK_TEST));
        assertEquals("0/5", result(GlobalVariableApp.CAMERA_FRONT_TEST));
        assertEquals(15, IMAGES.list((dir, name) -> name.endsWith(".jpg")).length);
        assertTrue(new File(IMAGES, "10_back.jpg").exists());
        assertTrue(new File(IMAGES, "5_front.jpg").exists());

        // Destroying the surface deletes the photo folder, restores the back camera's zoom and
        // flash, and hands on to EMMC with test_type set to match.
        window.surfaceDestroyed(null);
        assertTrue("photos deleted", !IMAGES.exists());
        assertEquals(1, backCamera().getZoom());
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, backCamera().getFlashMode());
        assertEquals(EMMCTestActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
        assertEquals(GlobalVariableApp.TEST_TYPE_EMMC, prefs().getInt("test_type", 0));

        // In item mode the same run ends at the report instead of EMMC.
        prefs().edit().putInt("is_item_test", 1).commit();
        camera = startTest(GlobalVariableApp.TEST_TYPE_CAMERA, CameraTestHuaweiActivity.class);
        window = surface(camera.get());
        window.surfaceCreated(null);
        clock(1000);
        window.surfaceDestroyed(null);
        assertEquals(TestReportActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));

        // the device lists two cameras, but the front one (id 1) can't be opened: its open throws
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Quick test is still on. The front tally adds 5 failed opens to the 10 earlier passes
        // (5/15), and the back tally adds 5 single shots to the earlier 20 (0/25).
        camera = startTest(GlobalVariableApp.TEST_TYPE_CAMERA, CameraTestHuaweiActivity.class);
        surface(camera.get()).surfaceCreated(null);
        clock(1000);
        assertTrue(camera.get().isFinishing());
        assertEquals("5 fails after 10 passes", "5/15", result(GlobalVariableApp.CAMERA_FRONT_TEST));
        assertEquals("a back shot a round, without zoom now", "0/25", result(GlobalVariableApp.CAMERA_BACK_TEST));
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void cameraTestsTheFirstTwoOfThreeCamerasAndZoomsABackCameraWithoutFlash() {
        // Of three listed cameras only ids 0 and 1 are shot, so the tallies match the two-camera
        // run. A back camera without flash still zooms and takes two shots a round.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_FRONT);
        zoomingBackCamera(null);
        IMAGES.getParentFile().mkdirs();
        GlobalVariableApp.mIsQuickTest = true;
        ActivityController<CameraTestHuaweiActivity> camera = startTest(GlobalVariableApp.TEST_TYPE_CAMERA, CameraTestHuaweiActivity.class);
        surface(camera.get()).surfaceCreated(null);
        clock(1000);
        assertTrue(camera.get().isFinishing());
        assertEquals("0/10", result(GlobalVariableApp.CAMERA_BACK_TEST));
        assertEquals("0/5", result(GlobalVariableApp.CAMERA_FRONT_TEST));
        ShadowCamera.clearCameraInfo();
    }

    /** Plays the external EMMC test that the screen asked for and hands its result back. */
    private void runExternalTest(EMMCTestActivity screen) throws InterruptedException {
        // Waits for the screen's startActivityForResult and checks it targets EMMCTestExtActivity.
        // It runs that activity so it sets its result, then feeds the code and data back through
        // receiveResult, which reaches the screen's onActivityResult. Clearing the app's started
        // queue leaves only the hand-off for nextStartedActivity to find.
        ShadowActivity shadow = shadowOf(screen);
        runUntil(() -> shadow.peekNextStartedActivityForResult() != null, 5000);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(EMMCTestExtActivity.class.getName(), className(asked.intent));
        Activity external = Robolectric.buildActivity(EMMCTestExtActivity.class, asked.intent).setup().get();
        shadow.receiveResult(asked.intent, shadowOf(external).getResultCode(), shadowOf(external).getResultIntent());
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void emmcRunsTheExternalTestFiftyTimesThenHandsOn() throws Exception {
        EMMCTestActivity emmc = startTest(GlobalVariableApp.TEST_TYPE_EMMC, EMMCTestActivity.class).get();
        // A full run asks for the external test 50 times. After the 50th round the screen opens
        // DDR, sets test_type to DDR and finishes, with a tally of 0/50.
        for (int round = 0; round < 50; round++) {
            runExternalTest(emmc);
        }
        assertEquals(DDRTestActivity.class.getName(), className(nextStartedActivity(3000)));
        assertEquals("0/50", result(GlobalVariableApp.EMMC_TEST));
        assertEquals(GlobalVariableApp.TEST_TYPE_DDR, prefs().getInt("test_type", 0));
        assertTrue(emmc.isFinishing());

        // In quick mode one round goes straight to the report; the tally reads 0/51 because the
        // earlier 50 stay.
        GlobalVariableApp.mIsQuickTest = true;
        emmc = startTest(GlobalVariableApp.TEST_TYPE_EMMC, EMMCTestActivity.class).get();
        runExternalTest(emmc);
        assertEquals("quick test: one round", TestReportActivity.class.getName(), className(nextStartedActivity(3000)));
        assertEquals("0/51", result(GlobalVariableApp.EMMC_TEST));
    }

    @Test
    public void emmcResultWithoutDataCancelsTheRun() throws Exception {
        EMMCTestActivity emmc = startTest(GlobalVariableApp.TEST_TYPE_EMMC, EMMCTestActivity.class).get();
        runUntil(() -> shadowOf(emmc).peekNextStartedActivityForResult() != null, 5000);
        // A canceled result without data records an EMMC failure and cancels the run: isCancelTest
        // is set, test_type becomes 0, the cancel toast appears, and no next screen opens.
        shadowOf(emmc).receiveResult(shadowOf(emmc).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(app).clearNextStartedActivities();
        assertTrue(GlobalVariableApp.isCancelTest);
        assertEquals(0, prefs().getInt("test_type", -1));
        assertEquals(app.getString(R.string.usr_cancel_reboot), ShadowToast.getTextOfLatestToast());
        assertEquals("1/1", result(GlobalVariableApp.EMMC_TEST));
        runUntil(emmc::isFinishing, 3000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ddrInstallsTheUpdatePackageToRebootIntoRecoveryAndTheResultFileDecides() throws Exception {
        startTest(GlobalVariableApp.TEST_TYPE_DDR, DDRTestActivity.class);
        // getCanonicalPath turns the relative data folder into the absolute path the recovery
        // command carries; the assert message shows the full command on failure.
        String update = new File("data/data/com.obvonor.runintest/update.zip").getCanonicalPath();
        assertTrue(StandIns.recovery.command, StandIns.recovery.command.startsWith("--update_package=" + update));
        assertEquals("[recovery-update]", shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons().toString());

        // At the next boot a "1" in the result file records a DDR failure (1/1), and the report
        // still opens.
        writeDdrResult("1");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals("1/1", result(GlobalVariableApp.DDR_TEST));
        assertEquals(TestReportActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
    }
}
