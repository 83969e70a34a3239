/*
 * Checks the hardware reboot round in RebootContinuouslyActivity and what the app does on
 * ACTION_BOOT_COMPLETED. Tests write test_type, reboot_cur_time, reboot_total_times and
 * is_item_test into preferences before the screen is built. The looper is then pumped in real time
 * while the round toggles the radios and either broadcasts a reboot or hands on. Outcomes are read
 * from the report's fail/total tallies, the broadcast list and the next started activity.
 */
package com.obvonor.runintest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The hardware reboot test and the resume after each boot. */
public class HardwareTest extends HostTest {

    /**
     * Every test begins with Wi-Fi and Bluetooth off; idle lets their state broadcasts run before
     * any screen exists.
     */
    @Before
    public void radiosOff() {
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        BluetoothAdapter.getDefaultAdapter().disable();
        idle();
    }

    /**
     * is_item_test is written both to preferences and to GlobalVariableApp.isItemTest, so the
     * screen sees the same value whichever one it reads. test_type 1 is the value the entry screen
     * stores for the reboot test.
     */
    private ActivityController<RebootContinuouslyActivity> boot(int current, int total, int itemTest) {
        prefs().edit().putInt("test_type", 1).putInt("reboot_cur_time", current)
                .putInt("reboot_total_times", total).putInt("is_item_test", itemTest).commit();
        GlobalVariableApp.isItemTest = itemTest;
        return Robolectric.buildActivity(RebootContinuouslyActivity.class).setup();
    }

    @Test
    public void aRoundSavesEachRadioThenReboots() throws Exception {
        // Round 1 of 2 is not the last, so the round ends with a reboot broadcast and
        // reboot_cur_time set to 2, and the screen stays open.
        ActivityController<RebootContinuouslyActivity> controller = boot(1, 2, 0);
        TextView bluetooth = controller.get().findViewById(R.id.rebootHardwareBluetoothTextView);
        String on = app.getString(R.string.reboot_hardware_item_bluetooth) + app.getString(R.string.bluetooth_on);
        // Waits up to 20 s until the Bluetooth line reads on, meaning the screen has reached the
        // Bluetooth step and registered its receiver.
        runUntil(() -> on.equals(bluetooth.getText().toString()), 20000);
        // the Bluetooth off event gets lost
        ShadowApplication.Wrapper lost = null;
        // Keeps the last registered receiver that listens for Bluetooth state changes. Once it is
        // unregistered, the screen never learns that Bluetooth went off, and the round records
        // Bluetooth's only failure (1/1) while Wi-Fi and GPS pass.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                lost = wrapper;
            }
        }
        app.unregisterReceiver(lost.broadcastReceiver);

        runUntil(this::rebootSent, 60000);
        assertEquals("0/1", result(GlobalVariableApp.HARDWARE_WIFI_TEST));
        assertEquals("1/1", result(GlobalVariableApp.HARDWARE_BT_TEST));
        assertEquals("0/1", result(GlobalVariableApp.HARDWARE_GPS_TEST));
        assertNull("no headset, no FM", result(GlobalVariableApp.HARDWARE_FM_TEST));
        assertEquals(2, prefs().getInt("reboot_cur_time", 0));
        assertFalse(controller.get().isFinishing());
        // Registers the receiver again so that the screen's own unregister during destroy finds
        // it.
        app.registerReceiver(lost.broadcastReceiver, lost.intentFilter);
        controller.destroy();
    }

    @Test
    public void theLastBootHandsOnOrOpensTheReport() throws Exception {
        // On round 2 of 2 no reboot is sent. With is_item_test 0 the screen sets test_type to the
        // software test and opens it; with 1 it opens the report instead.
        ActivityController<RebootContinuouslyActivity> controller = boot(2, 2, 0);
        assertEquals(SoftWareTestActivity.class.getName(), className(nextStartedActivity(20000)));
        assertEquals(GlobalVariableApp.TEST_TYPE_SOFTWARE, prefs().getInt("test_type", 0));
        assertTrue(controller.get().isFinishing());
        assertFalse(rebootSent());
        assertEquals("0/1", result(GlobalVariableApp.HARDWARE_WIFI_TEST));
        controller.destroy();

        controller = boot(2, 2, 1);
        assertEquals(TestReportActivity.class.getName(), className(nextStartedActivity(20000)));
        assertEquals(GlobalVariableApp.TEST_TYPE_REPORT, prefs().getInt("test_type", 0));
        controller.destroy();
    }

    /**
     * Sends each key code straight to onKeyDown as a key-down event, in the given order.
     */
    private static void press(RebootContinuouslyActivity screen, int... keys) {
        for (int key : keys) {
            screen.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }

    @Test
    public void theVolumeKeySequenceStopsTheRun() {
        // test_type starts non-zero so the test can see the cancel reset it to 0.
        prefs().edit().putInt("test_type", GlobalVariableApp.TEST_TYPE_SOFTWARE).commit();
        RebootContinuouslyActivity screen = Robolectric.buildActivity(RebootContinuouslyActivity.class).setup().get();
        int up = KeyEvent.KEYCODE_VOLUME_UP;
        int down = KeyEvent.KEYCODE_VOLUME_DOWN;
        // This sequence differs from the stop sequence only in its last key, so the screen stays
        // open. The next seven keys, ending on up, finish it, reset test_type and show the cancel
        // toast.
        press(screen, up, down, up, up, down, down, down);
        assertFalse("a wrong key starts over", screen.isFinishing());
        press(screen, up, down, up, up, down, down, up);
        assertTrue(screen.isFinishing());
        assertEquals(0, prefs().getInt("test_type", -1));
        assertEquals(app.getString(R.string.usr_cancel_reboot), ShadowToast.getTextOfLatestToast());
    }

    /**
     * battery_charge_Extra is cleared before each broadcast, so the later check proves that this
     * boot set it to 1.
     */
    private void bootCompleted(int testType) {
        prefs().edit().putInt("test_type", testType).putInt("battery_charge_Extra", 0).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    @Test
    public void bootResumesThePendingTest() throws Exception {
        // Type 1 resumes the reboot screen and type 2 the software screen. Each also starts
        // ChargeServices and leaves test_type unchanged.
        Map<Integer, Class<?>> resumed = Map.of(1, RebootContinuouslyActivity.class, 2, SoftWareTestActivity.class);
        for (Map.Entry<Integer, Class<?>> test : resumed.entrySet()) {
            bootCompleted(test.getKey());
            assertEquals(test.getValue().getName(), className(shadowOf(app).getNextStartedActivity()));
            runStartedService(ChargeServices.class).onDestroy();
            assertEquals(1, prefs().getInt("battery_charge_Extra", 0));
            assertEquals((int) test.getKey(), prefs().getInt("test_type", 0));
        }

        // For the DDR type the boot reads the result file: "0" records a pass (0/1), opens the
        // report and resets test_type to 0.
        writeDdrResult("0");
        bootCompleted(GlobalVariableApp.TEST_TYPE_DDR);
        assertEquals(TestReportActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
        assertEquals("0/1", result(GlobalVariableApp.DDR_TEST));
        assertEquals(0, prefs().getInt("test_type", -1));

        // With test_type 0 the boot starts neither an activity nor a service.
        bootCompleted(0);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
