package com.obvonor.runintest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.nio.charset.StandardCharsets;

/** The sensor screens and RunInFetch's device queries. */
public class SensorTest extends HostTest {
    private static final Object[][] SCREENS = {
        {Gyro_Activity.class, Sensor.TYPE_GYROSCOPE, GlobalVariableApp.SENSOR_GYRO_TEST},
        {GsensorActivity.class, Sensor.TYPE_ACCELEROMETER, GlobalVariableApp.SENSOR_ACCELEROMETER_TEST},
        {Magnetic_Activity.class, Sensor.TYPE_MAGNETIC_FIELD, GlobalVariableApp.SENSOR_MAGNETIC_FIELD_TEST},
        {Proximity_Activity.class, Sensor.TYPE_PROXIMITY, GlobalVariableApp.SENSOR_PROXIMITY_TEST},
        {LightSensorActivity.class, Sensor.TYPE_LIGHT, GlobalVariableApp.SENSOR_LIGHT_TEST},
        {orientation_Activity.class, Sensor.TYPE_ORIENTATION, GlobalVariableApp.SENSOR_ORIENTATION_TEST},
    };

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> open(Object screen) {
        return Robolectric.buildActivity((Class<? extends Activity>) screen).setup();
    }

    private static String shown(Activity screen) {
        return ((TextView) screen.findViewById(R.id.sensor_data)).getText().toString();
    }

    @Test
    public void eachSensorScreenShowsItsReadingAndPassesOnIt() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        for (Object[] screen : SCREENS) {
            Sensor sensor = ShadowSensor.newInstance((Integer) screen[1]);
            shadowOf(sensors).addSensor(sensor);
            ActivityController<? extends Activity> controller = open(screen[0]);
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensor, new float[] {1.5f, 2.5f, 3.25f}).build());
            assertTrue(screen[0] + ": " + shown(controller.get()), shown(controller.get()).contains("1.5"));
            controller.pause().stop().destroy();
            assertEquals(screen[2] + " passes", "0/1", result((String) screen[2]));
        }
    }

    @Test
    public void withoutAReadingEachSensorScreenFails() {
        for (Object[] screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen[0]);
            assertEquals(app.getString(R.string.no_sensor), shown(controller.get()));
            clock(1000);
            controller.pause().stop().destroy();
            assertEquals(screen[2] + " fails", "1/1", result((String) screen[2]));
        }
    }

    @Test
    public void alpsScreenShowsTheRawAlsAndPsData() throws Exception {
        writeNode("als_raw_data", "42\n");
        writeNode("ps_raw_data", "7 x");
        ActivityController<AlpsTestActivity> alps = Robolectric.buildActivity(AlpsTestActivity.class).setup();
        assertEquals("1", readNode("alsps_enable"));
        clock(500);
        assertEquals("alsValue:42\r\npsValue:7", shown(alps.get()));
        alps.pause().stop().destroy();
        assertEquals("0", readNode("alsps_enable"));
        assertEquals("0/1", result(GlobalVariableApp.SENSOR_LIGHT_TEST));
        assertEquals("0/1", result(GlobalVariableApp.SENSOR_PROXIMITY_TEST));

        assertTrue(new java.io.File(DEVICE, "ps_raw_data").delete());
        alps = Robolectric.buildActivity(AlpsTestActivity.class).setup();
        clock(500);
        assertEquals("alsValue:42\r\npsValue:-1", shown(alps.get()));
        alps.pause().stop().destroy();
        assertEquals("1/2", result(GlobalVariableApp.SENSOR_PROXIMITY_TEST));
    }

    @Test
    public void gsensorAndMagneticScreensPassOnTheirRawData() throws Exception {
        writeNode("gsensor_raw_data", "12 f34 5");
        ActivityController<GsensorActivity> gsensor = Robolectric.buildActivity(GsensorActivity.class).setup();
        clock(500);
        gsensor.pause().stop().destroy();
        assertEquals("0/1", result(GlobalVariableApp.SENSOR_ACCELEROMETER_TEST));

        for (String raw : new String[] {"1234", "12345"}) {
            writeNode("mag_raw_data", raw);
            ActivityController<Magnetic_Activity> magnetic = Robolectric.buildActivity(Magnetic_Activity.class).setup();
            assertEquals("1", readNode("mag_enable"));
            clock(500);
            magnetic.pause().stop().destroy();
            assertEquals("0", readNode("mag_enable"));
        }
        assertEquals("fewer than 5 bytes fail", "1/2", result(GlobalVariableApp.SENSOR_MAGNETIC_FIELD_TEST));
    }

    @Test
    public void runInFetchReturnsWhatTheDeviceFolderHolds() throws Exception {
        RunInFetch fetch = new RunInFetch();
        byte[] buffer = new byte[100];
        assertEquals("a missing node fails", 0, fetch.engGetLcdInfo(buffer, 0));
        writeNode("lcd_info", "LCD ili9881c");
        assertEquals(12, fetch.engGetLcdInfo(buffer, 0));
        assertEquals("LCD ili9881c", new String(buffer, 0, 12, StandardCharsets.US_ASCII));
        byte[] small = new byte[3];
        assertEquals("up to the buffer's length", 3, fetch.engGetLcdInfo(small, 100));
        writeNode("gyro_info", "NO THIS DEVICE");
        assertEquals(14, fetch.engGyroInfo(buffer, 0));
        assertEquals(1, fetch.engMagOn(buffer, 0));
        assertEquals("1", readNode("mag_enable"));
    }
}
