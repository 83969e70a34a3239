/*
 * Base class for every test here. It runs under Robolectric, installs StandIns and clears
 * GlobalVariableApp's static run flags before each test, empties the driver-node folder, and
 * removes StandIns afterwards. Its helpers do the system's part: idling the main looper, sending
 * the sticky battery broadcast, and creating services the app requested. They also read results
 * back from preferences, node files and the report tallies. DEVICE comes from
 * RUNINTEST_DEVICE_DIR, which must be set, because File's constructor rejects a null path.
 */
package com.obvonor.runintest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;

import com.obvonor.runintest.stubs.StandIns;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs a test on the host with the stand-ins in place and the app's static run state cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /** The folder of the device's driver nodes that the JNI stand-ins read and write. */
    protected static final File DEVICE = new File(System.getenv("RUNINTEST_DEVICE_DIR"));

    /**
     * Fetched anew in setUpHost; global() casts it to GlobalVariableApp.
     */
    protected Application app;

    /**
     * The statics outlive a test within one JVM, so each is reset here; otherwise a quick-test or
     * cancel flag set by one test would steer the next.
     */
    @Before
    public void setUpHost() {
        StandIns.install();
        app = RuntimeEnvironment.getApplication();
        GlobalVariableApp.mIsQuickTest = false;
        GlobalVariableApp.isCancelTest = false;
        GlobalVariableApp.mIsChargeDevicePlugIn = false;
        GlobalVariableApp.isItemTest = 0;
        GlobalVariableApp.softwareTestStep = 0;
        GlobalVariableApp.deviceTestStep = 0;
        GlobalVariableApp.mEndDevicetest = false;
        GlobalVariableApp.mEndSoftWareTest = false;
    }

    @Before
    public void clearDeviceFolder() {
        // listFiles returns null when the folder is missing, hence the null check. Files are
        // removed one level deep, and mkdirs then ensures the folder exists.
        File[] nodes = DEVICE.listFiles();
        for (int i = 0; nodes != null && i < nodes.length; i++) {
            nodes[i].delete();
        }
        DEVICE.mkdirs();
    }

    @After
    public void removeStandIns() {
        StandIns.remove();
    }

    protected GlobalVariableApp global() {
        return (GlobalVariableApp) app;
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("runintest_pref", 0);
    }

    protected static void idle() {
        // Runs the tasks already due on the paused main looper without moving its clock; clock()
        // is what advances time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The battery's sticky broadcast. */
    protected void battery(int status, int voltage) {
        // Sticky, so receivers registered later still get the latest status. The voltage is stored
        // under "voltage", the same key as BatteryManager.EXTRA_VOLTAGE.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra("voltage", voltage));
        idle();
    }

    /** Creates and starts the service that the app asked for, as the system would. */
    protected <T extends Service> T runStartedService(Class<T> service) {
        Intent started;
        // Pops started-service intents until one names the requested class, discarding others on
        // the way, and fails if the queue runs dry. The service is then built from that intent and
        // given startCommand flags 0 and start id 1.
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull(service.getSimpleName() + " was not started", started);
        } while (!started.getComponent().getClassName().equals(service.getName()));
        return Robolectric.buildService(service, started).create().startCommand(0, 1).get();
    }

    /**
     * The next activity started, running the main looper up to the given time while a worker
     * thread works towards it.
     */
    protected Intent nextStartedActivity(long waitMillis) throws InterruptedException {
        // Polls every 20 ms of real time, idling the looper on each pass. Unlike runUntil, it
        // returns null when time runs out, so callers can assert that nothing started.
        long end = System.currentTimeMillis() + waitMillis;
        Intent started = shadowOf(app).getNextStartedActivity();
        while (started == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    /** Runs the main looper's clock forward. */
    protected static void clock(long millis) {
        // Advances the looper clock and runs tasks as they become due; for example, clock(1000)
        // fires anything posted with a delay of up to 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The DDR test's result file, which the recovery image writes. */
    protected static void writeDdrResult(String result) throws IOException {
        File file = new File("/data/data/com.obvonor.runintest/result");
        // Parent folders are created first so the write works on a fresh host.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), result.getBytes(StandardCharsets.US_ASCII));
    }

    /** Runs the main looper while the worker thread works, until the condition holds. */
    protected static void runUntil(BooleanSupplier condition, long waitMillis) throws InterruptedException {
        // The condition is checked before each pass, so one that already holds returns at once.
        // Otherwise the test fails with "timed out" when the wait ends.
        long end = System.currentTimeMillis() + waitMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    protected boolean rebootSent() {
        // The list of sent broadcasts is not consumed, so once a reboot is sent it stays visible
        // to every later call in the test.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_REBOOT.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    protected static void writeNode(String name, String content) throws IOException {
        Files.write(new File(DEVICE, name).toPath(), content.getBytes(StandardCharsets.US_ASCII));
    }

    protected static String readNode(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DEVICE, name).toPath()), StandardCharsets.US_ASCII);
    }

    /** The run-in report's "fail/total" for an item, or null when it has none. */
    protected static String result(String item) {
        // Reads the whole report on each call; one failure out of two runs gives "1/2".
        ReportUtil tally = GlobalVariableApp.reportRead().get(item);
        return tally == null ? null : tally.fail + "/" + tally.total;
    }

    protected static String className(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
