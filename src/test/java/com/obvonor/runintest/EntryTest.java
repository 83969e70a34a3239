/*
 * Drives the app's entry points from outside. Each test broadcasts a secret-code intent to
 * RunInTestReceiver, catches the activity the receiver starts, and builds RunInTestActivity from
 * that same intent. It then clicks buttons and checks which screen opens next and which run counts
 * land in the shared preferences. The charger is played by starting the PreTestChargeServices that
 * the screen asked for and then sending a sticky battery broadcast, so a screen must exist before
 * plugCharger is called.
 */
package com.obvonor.runintest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

/** The secret codes, the settings screen and its guards. */
public class EntryTest extends HostTest {

    /**
     * Sends the code as the data URI of an explicit SECRET_CODE broadcast and idles the looper so
     * the receiver runs. It asserts that the receiver started RunInTestActivity, then builds the
     * activity from that very intent so any extras the receiver added, such as start_default_mode,
     * reach it. The controller is returned so tests can read its intent and destroy it.
     */
    private ActivityController<RunInTestActivity> dial(String code) {
        Intent secret = new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://" + code));
        secret.setComponent(new ComponentName(app, RunInTestReceiver.class));
        app.sendBroadcast(secret);
        // Without this idle the broadcast would still be queued, and getNextStartedActivity would
        // return null.
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(RunInTestActivity.class.getName(), className(opened));
        return Robolectric.buildActivity(RunInTestActivity.class, opened).setup();
    }

    /**
     * runStartedService fails unless the screen already requested PreTestChargeServices. The
     * charging status at 4000 is what the service's guard takes as the charger being in.
     */
    private void plugCharger() {
        runStartedService(PreTestChargeServices.class);
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 4000);
    }

    /**
     * isShown is true only when the view and every ancestor are visible, so a button inside a
     * hidden group counts as hidden.
     */
    private static boolean shown(RunInTestActivity screen, int id) {
        return screen.findViewById(id).isShown();
    }

    /**
     * Fills the hardware and software repeat-count fields with raw text, so tests can feed zero,
     * negative, empty or non-numeric input.
     */
    private static void type(RunInTestActivity screen, String hardware, String software) {
        ((EditText) screen.findViewById(R.id.hwtest_repeat_times)).setText(hardware);
        ((EditText) screen.findViewById(R.id.softtest_repeat_times)).setText(software);
    }

    @Test
    public void settingsCodeOpensTheManualScreen() {
        // This code yields the screen with every start button, every item button and both count
        // fields visible, while the charger notice stays hidden.
        RunInTestActivity screen = dial("1236987451").get();
        for (int id : new int[] {R.id.StartRunInTestButton, R.id.rebootTestButton, R.id.softTestButton,
                R.id.cameraTestButton, R.id.EMMCTestButton, R.id.DDRTestButton,
                R.id.hwtest_repeat_times, R.id.softtest_repeat_times}) {
            assertTrue(shown(screen, id));
        }
        assertFalse(shown(screen, R.id.waitcharge));
        assertFalse("no report yet", shown(screen, R.id.TestReportButton));
    }

    @Test
    public void reportButtonShowsOnlyWithAReportAndOpensIt() {
        // Saving a single charge result before the screen is built is enough for the report button
        // to appear.
        GlobalVariableApp.reportSave(GlobalVariableApp.CHARGE_TEST, true);
        RunInTestActivity screen = dial("1236987451").get();
        assertTrue(shown(screen, R.id.TestReportButton));
        screen.findViewById(R.id.TestReportButton).performClick();
        assertEquals(TestReportActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void defaultCodeWaitsForTheChargerThenStartsTheFullRun() throws Exception {
        // With this code the setting groups and both buttons are hidden and the charge-first
        // notice is shown. The run then starts by itself once the battery reports the charger.
        ActivityController<RunInTestActivity> controller = dial("123698745");
        RunInTestActivity screen = controller.get();
        for (int id : new int[] {R.id.settingreboot, R.id.settingsoft, R.id.othertest,
                R.id.StartRunInTestButton, R.id.TestReportButton}) {
            assertFalse(shown(screen, id));
        }
        assertEquals(app.getString(R.string.charge_first),
                ((android.widget.TextView) screen.findViewById(R.id.waitcharge)).getText().toString());
        runStartedService(PreTestChargeServices.class);
        // A discharging status must not start anything; the test waits 1.5 s of real time to be
        // sure.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 4000);
        assertNull("no run without the charger", nextStartedActivity(1500));

        // A full battery counts as charged. The reboot test opens with the default counts 50 and
        // 18, test_type 1, and quick test off.
        battery(BatteryManager.BATTERY_STATUS_FULL, 4000);
        assertEquals(RebootContinuouslyActivity.class.getName(), className(nextStartedActivity(3000)));
        SharedPreferences prefs = prefs();
        assertEquals(50, prefs.getInt("reboot_total_times", 0));
        assertEquals(18, prefs.getInt("software_test_times", 0));
        assertEquals(1, prefs.getInt("test_type", 0));
        assertFalse(GlobalVariableApp.mIsQuickTest);
        // The screen finishes itself after the hand-off, so the looper is run until isFinishing
        // turns true.
        runUntil(screen::isFinishing, 3000);
        controller.destroy();
    }

    @Test
    public void quickCodeTurnsQuickTestOnWithQuickCounts() throws Exception {
        // The quick code shows the quick-test toast and leaves start_default_mode 101 in the
        // intent. After charging, the run uses one reboot round and one software round with
        // mIsQuickTest set.
        ActivityController<RunInTestActivity> controller = dial("12369874588");
        assertEquals(app.getString(R.string.quick_test_open), ShadowToast.getTextOfLatestToast());
        assertEquals(101, controller.getIntent().getIntExtra("start_default_mode", 0));
        plugCharger();
        assertEquals(RebootContinuouslyActivity.class.getName(), className(nextStartedActivity(3000)));
        assertEquals(1, prefs().getInt("reboot_total_times", 0));
        assertEquals(1, prefs().getInt("software_test_times", 0));
        assertTrue(GlobalVariableApp.mIsQuickTest);
        controller.destroy();
    }

    @Test
    public void startStoresTheRunAndStartsTheHardwareTestAndCharging() {
        // Start with counts 3 and 4 stores them together with test_type 1 and is_item_test 0. It
        // also sets mReportName to the stored reportname followed by "report.dat", opens the
        // reboot test, and requests ChargeServices, which runStartedService asserts. Finally the
        // screen finishes.
        RunInTestActivity screen = dial("1236987451").get();
        plugCharger();
        type(screen, "3", "4");
        screen.findViewById(R.id.StartRunInTestButton).performClick();
        SharedPreferences prefs = prefs();
        assertEquals(3, prefs.getInt("reboot_total_times", 0));
        assertEquals(4, prefs.getInt("software_test_times", 0));
        assertEquals(1, prefs.getInt("test_type", 0));
        assertEquals(0, prefs.getInt("is_item_test", -1));
        assertEquals(prefs.getString("reportname", "") + "report.dat", GlobalVariableApp.mReportName);
        assertEquals(RebootContinuouslyActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
        runStartedService(ChargeServices.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void startChecksTheCountsAndFallsBackToDefaults() {
        RunInTestActivity screen = dial("1236987451").get();
        plugCharger();
        // Zero hardware rounds and a negative software count are both rejected on the same screen.
        // Each shows the input-error toast, starts nothing, and leaves the screen open.
        for (String[] counts : new String[][] {{"0", "4"}, {"3", "-1"}}) {
            type(screen, counts[0], counts[1]);
            screen.findViewById(R.id.StartRunInTestButton).performClick();
            assertEquals(app.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(screen.isFinishing());
        }
        // Empty and non-numeric text are not treated as errors; both counts fall back to 50 and
        // 18.
        type(screen, "", "many");
        screen.findViewById(R.id.StartRunInTestButton).performClick();
        assertEquals(50, prefs().getInt("reboot_total_times", 0));
        assertEquals(18, prefs().getInt("software_test_times", 0));
    }

    @Test
    public void startNeedsTheChargerAndThePassedMmiTest() {
        RunInTestActivity screen = dial("1236987451").get();
        // Without the charger, Start shows charge-first and opens nothing; the MMI check is only
        // reached once the charger is in.
        screen.findViewById(R.id.StartRunInTestButton).performClick();
        assertEquals(app.getString(R.string.charge_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // a record too short to hold the mark, and one whose byte 104 lacks the MMI test's 100
        for (byte[] record : new byte[][] {new byte[10], new byte[105]}) {
            // Registering the binder service makes every readFile return the given record. The
            // screen is then dialed again and the charger plugged, so only the record can stop
            // Start.
            ShadowServiceManager.addBinderService("NvRAMAgent", NvRAMAgent.class, new NvRAMAgent.Default() {
                @Override
                public byte[] readFile(int lid) {
                    return record;
                }
            });
            screen = dial("1236987451").get();
            plugCharger();
            screen.findViewById(R.id.StartRunInTestButton).performClick();
            assertEquals(app.getString(R.string.mmitest_first), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void itemButtonsStartTheirTestAlone() {
        // buttons and screens are parallel arrays. Button i sets is_item_test 1 and test_type i+1,
        // and opens screens[i]. For example, the camera button at index 2 stores test_type 3 and
        // opens CameraTestHuaweiActivity.
        int[] buttons = {R.id.rebootTestButton, R.id.softTestButton, R.id.cameraTestButton,
                R.id.EMMCTestButton, R.id.DDRTestButton};
        Class<?>[] screens = {RebootContinuouslyActivity.class, SoftWareTestActivity.class,
                CameraTestHuaweiActivity.class, EMMCTestActivity.class, DDRTestActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // Each button gets a freshly dialed screen and charger, because the previous click
            // already started its activity.
            RunInTestActivity screen = dial("1236987451").get();
            plugCharger();
            screen.findViewById(buttons[i]).performClick();
            assertEquals(1, prefs().getInt("is_item_test", 0));
            assertEquals(i + 1, prefs().getInt("test_type", 0));
            assertEquals(screens[i].getName(), className(shadowOf(app).getNextStartedActivity()));
        }
    }
}
