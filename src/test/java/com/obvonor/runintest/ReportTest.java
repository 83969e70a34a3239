/*
 * Covers the parts around the run: TestReportActivity's list and verdict, ChargeServices' control
 * of the "charger" node, VideoPlayerActivity, and GlobalVariableApp's static resetMMITestFlag and
 * CPU-usage calls. Results are seeded with reportSave, which adds one pass or fail to an item's
 * tally. They are read back through the list adapter, the list's background color, node files and
 * preferences.
 */
package com.obvonor.runintest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.VideoView;

import com.obvonor.runintest.stubs.StandIns;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The report, charge control, the video screen and the public calls. */
public class ReportTest extends HostTest {

    private static List<String> items(TestReportActivity report) {
        // Collects every row string in adapter order, so asserts compare the whole list, verdict
        // row included.
        ListAdapter adapter = ((ListView) report.findViewById(R.id.list_view)).getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    private static int background(TestReportActivity report) {
        // The list background is a ColorDrawable whose color carries the verdict: red for fail,
        // green for pass.
        return ((ColorDrawable) report.findViewById(R.id.list_view).getBackground()).getColor();
    }

    @Test
    public void reportListsFailedItemsOrAllItemsWithTheVerdict() {
        // Wi-Fi passes once, Bluetooth passes then fails (1/2), and charge passes once; opening
        // the report stops ChargeServices.
        GlobalVariableApp.reportSave(GlobalVariableApp.HARDWARE_WIFI_TEST, true);
        GlobalVariableApp.reportSave(GlobalVariableApp.HARDWARE_BT_TEST, true);
        GlobalVariableApp.reportSave(GlobalVariableApp.HARDWARE_BT_TEST, false);
        GlobalVariableApp.reportSave(GlobalVariableApp.CHARGE_TEST, true);
        TestReportActivity report = Robolectric.buildActivity(TestReportActivity.class).setup().get();
        assertEquals(ChargeServices.class.getName(), className(shadowOf(app).getNextStoppedService()));
        // By default only failed items are listed, followed by the verdict row; a single failure
        // makes the verdict fail.
        assertEquals(Arrays.asList("Reboot bluetooth Test:1/2", "fail"), items(report));
        assertEquals(Color.RED, background(report));
        Button toggle = report.findViewById(R.id.TestReportButton);
        assertEquals(app.getString(R.string.report_all_items), toggle.getText().toString());

        // The first click lists every item in saved order and relabels the button; the second goes
        // back to the two-row failed list.
        toggle.performClick();
        assertEquals(Arrays.asList("Reboot wifi Test:0/1", "Reboot bluetooth Test:1/2", "Charge Test:0/1", "fail"), items(report));
        assertEquals(app.getString(R.string.report_fail_items), toggle.getText().toString());
        toggle.performClick();
        assertEquals(2, items(report).size());
    }

    @Test
    public void aPassNeedsTheChargeTest() {
        // An EMMC pass alone still fails, because no charge result exists. Once a charge pass is
        // added, the list is just "pass" on green.
        GlobalVariableApp.reportSave(GlobalVariableApp.EMMC_TEST, true);
        TestReportActivity report = Robolectric.buildActivity(TestReportActivity.class).setup().get();
        assertEquals(Arrays.asList("Charge Test fail", "fail"), items(report));

        GlobalVariableApp.reportSave(GlobalVariableApp.CHARGE_TEST, true);
        report = Robolectric.buildActivity(TestReportActivity.class).setup().get();
        assertEquals(Arrays.asList("pass"), items(report));
        assertEquals(Color.GREEN, background(report));
    }

    private static String charger() throws Exception {
        // Returns what was last written to the node, then deletes it, so the next call sees only
        // new writes; null means nothing was written since.
        File node = new File(DEVICE, "charger");
        String state = node.exists() ? readNode("charger") : null;
        node.delete();
        return state;
    }

    @Test
    public void chargeControlFollowsTheBattery() throws Exception {
        // The service is only created, not started; the battery broadcasts drive it.
        ServiceController<ChargeServices> charge = Robolectric.buildService(ChargeServices.class).create();
        // A full battery at 4200 writes "0" and records one charge pass. A second identical report
        // writes nothing and adds no tally.
        battery(BatteryManager.BATTERY_STATUS_FULL, 4200);
        assertEquals("full stops charging", "0", charger());
        assertEquals("0/1", result(GlobalVariableApp.CHARGE_TEST));
        battery(BatteryManager.BATTERY_STATUS_FULL, 4200);
        assertEquals("only once", null, charger());
        assertEquals("0/1", result(GlobalVariableApp.CHARGE_TEST));

        // Discharging at 3849 writes "1" and stores battery_charge 1; the following charging
        // report at 3900 writes nothing.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 3849);
        assertEquals("low voltage starts it", "1", charger());
        assertEquals(1, prefs().getInt("battery_charge", 0));
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 3900);
        assertEquals(null, charger());

        // With battery_charge_Extra set to 1, the same reading writes "1" again and clears the
        // flag to 0.
        prefs().edit().putInt("battery_charge_Extra", 1).commit();
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 3900);
        assertEquals("the stored state applies once after a boot", "1", charger());
        assertEquals(0, prefs().getInt("battery_charge_Extra", -1));

        // Destroying the service writes "1".
        charge.destroy();
        assertEquals("charging resumes when the service stops", "1", charger());
    }

    @Test
    public void videoScreenPlaysTheTestVideoAndKeepsItsPlace() {
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        VideoView video = player.get().findViewById(R.id.testVideoView);
        // The video URI is built from the package name and the raw resource id.
        assertEquals("android.resource://com.obvonor.runintest/" + R.raw.vidio, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // After recreate, the new activity's view still reports the 1234 ms position. Starting the
        // screen also stops AudioService.
        video.seekTo(1234);
        player.recreate();
        assertEquals(1234, ((VideoView) player.get().findViewById(R.id.testVideoView)).getCurrentPosition());
        assertEquals(AudioService.class.getName(), className(shadowOf(app).getNextStoppedService()));
    }

    @Test
    public void resetMMITestFlagClearsAPassedFlagAndTheMmiFiles() throws Exception {
        // Only a byte 104 of 100 is cleared to 0, while 5 stays as it was. Byte 105 is untouched,
        // and both MMI files are deleted either way.
        for (int flag : new int[] {100, 5}) {
            byte[] record = new byte[128];
            record[104] = (byte) flag;
            record[105] = 7;
            StandIns.nvram.writeFile(GlobalVariableApp.AP_CFG_REEB_PRODUCT_INFO_LID, record);
            File report = new File(GlobalVariableApp.mmi_reportlistname);
            File success = new File(GlobalVariableApp.testsuccessfilename);
            // createNewFile returns false when the file already exists, so the assert accepts
            // either case.
            assertTrue(report.createNewFile() || report.exists());
            assertTrue(success.createNewFile() || success.exists());
            GlobalVariableApp.resetMMITestFlag();
            byte[] after = StandIns.nvram.readFile(GlobalVariableApp.AP_CFG_REEB_PRODUCT_INFO_LID);
            assertEquals(flag == 100 ? 0 : flag, after[104]);
            assertEquals(7, after[105]);
            assertFalse(report.exists());
            assertFalse(success.exists());
        }
    }

    @Test
    public void cpuUsageIsAPercentageOfProcStat() throws Exception {
        // Busy-loops for about 100 ms on the test thread between start and stop, so the measured
        // share is above zero. stopTestCpuUsed must return true, with cpuUsedPersent in the range
        // (0, 100].
        global().startTestCpuUsed();
        long end = System.currentTimeMillis() + 100;
        while (System.currentTimeMillis() < end) {
            Math.sqrt(end);
        }
        assertTrue(global().stopTestCpuUsed());
        assertTrue(global().cpuUsedPersent > 0 && global().cpuUsedPersent <= 100);
    }
}
