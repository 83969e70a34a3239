package com.obvonor.runintest;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;

import com.obvonor.runintest.stubs.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs a test on the host with the stand-ins in place and the app's static run state cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Application app;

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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The battery's sticky broadcast. */
    protected void battery(int status, int voltage) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra("voltage", voltage));
        idle();
    }

    /** Creates and starts the service that the app asked for, as the system would. */
    protected <T extends Service> T runStartedService(Class<T> service) {
        Intent started;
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
        long end = System.currentTimeMillis() + waitMillis;
        Intent started = shadowOf(app).getNextStartedActivity();
        while (started == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    protected static String className(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
