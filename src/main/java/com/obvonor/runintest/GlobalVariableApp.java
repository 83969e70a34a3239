/*
 * Runs a device run-in test sequence from the application object. It keeps process-wide static
 * state, plus a record in the "runintest_pref" shared preferences of which test stage is current,
 * and starts each stage's activity from that record. startNextTest increments the stored test_type
 * and startRunInTest dispatches on it. Inside the software stage, startSoftwareTest walks
 * softwareTestStep through activities and sleep alarms, and startDeviceTestTest walks
 * deviceTestStep through the sensors the device has. Logging appends timestamped lines to a
 * per-day file under /data/log/ and to logcat. Pass and fail counts per test name are kept in a
 * serialized map in a private app file named by mReportName.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as the Application, so onCreate runs before any activity. It fills mContext and
 * mReportName, which the static report helpers read; calling them before onCreate leaves both
 * null.
 */
public class GlobalVariableApp extends Application {
    private final static String TAG = "GlobalVariableApp";

    public static final int CURRENT_STATUS_CHARGE = 0;
    public static final int CURRENT_STATUS_DISCHARGE = 1;

    /**
     * Written to both charge preference keys by the init-default methods; STATUS_NONE clears any
     * pending charge state at the start of a run.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_CHARGE = 1;
    public static final int STATUS_DISCHARGE = 2;

    // charge preference
    public static final String CHARGE_PREF = "battery_charge";
    public static final int CHARGE_PREF_NONE = 0;
    public static final int CHARGE_PREF_REBOOT = 1;
    /**
     * The init-default methods write the literal keys "battery_charge" and "battery_charge_Extra",
     * so these constants must keep the same text or readers will miss the values.
     */
    public static final String CHARGE_PREF_EXTRA = "battery_charge_Extra";

    /**
     * Intent extra key that carries the current software step to each step's activity and to the
     * sleep alarm broadcast.
     */
    public final static String SOFTWARE_TEST_STEP = "SOFTWARE_STEP";

    /**
     * Action of the broadcast that startSleepAlarm schedules to fire when a sleep step's time runs
     * out.
     */
    public final static String TEST_SOFTWARE_DEVICE_ACTION = "com.obvonor.runintest.sleepalarm";

    /**
     * Software steps in run order. startSoftwareTest advances by incrementing, so the values must
     * stay consecutive. The sleep and audio steps are not advanced there; they stay put until
     * softwareTestStep is changed elsewhere, for example through setSoftwareTestStep.
     */
    public static final int TEST_SOFTWARE_BACKLIGHT = 1;
    public static final int TEST_SOFTWARE_LCD = 2;
    public static final int TEST_SOFTWARE_SLEEP1 = 3;
    public static final int TEST_SOFTWARE_AUDIO = 4;
    public static final int TEST_SOFTWARE_SLEEP2 = 5;
    public static final int TEST_SOFTWARE_DEVICE = 6;
    public static final int TEST_SOFTWARE_SLEEP3 = 7;
    public static final int TEST_SOFTWARE_VIDIO = 8;
    public static final int TEST_SOFTWARE_SLEEP4 = 9;
    public static final int TEST_SOFTWARE_AUDIO2 = 10;
    public static final int TEST_SOFTWARE_SLEEP5 = 11;
    public static final int TEST_SOFTWARE_DEVICE2 = 12;
    public static final int TEST_SOFTWARE_SLEEP6 = 13;

    /**
     * Device sub-steps that startDeviceTestTest increments and matches, so they must stay
     * consecutive from the value initDeviceTest sets. ORIENTATION has no case: reaching it ends
     * the device test through the default branch.
     */
    public static final int DEVICE_TEST_GYRO_SENSOR = 0x01;
    public static final int DEVICE_TEST_GSENSOR = 0x02;
    public static final int DEVICE_TEST_ALPS_SENSOR = 0x03;
    public static final int DEVICE_TEST_MAGNETIC_FIELD_SENOSR = 0x04;
    public static final int DEVICE_TEST_ORIENTATION_FIELD_SENOSR = 0x05;

    /**
     * Log files are named by concatenating this path with the date and "log.txt", so it must keep
     * its trailing slash.
     */
    private static final String LOG_SAVE_PATH = "/data/log/";

    // for report
    public static Context mContext;
    /**
     * Private file holding the report map, built as the saved "reportname" plus "report.dat". When
     * no name was saved it becomes "0report.dat".
     */
    public static String mReportName;
    /**
     * saveDDRTestResult reads only the first byte of this file.
     */
    private static final String DDR_RESULT_FILENAME = "/data/data/com.obvonor.runintest/result";
    /**
     * Absolute paths outside the app's own storage; resetMMITestFlag deletes the first report file
     * and its success marker.
     */
    public static final String mmi_reportlistname = "/data/factoryreport.log";
    public static final String testsuccessfilename = "/data/testsuccess";
    public static final String pcba_reportlistname = "/data/pcbafactoryreport.log";
    public static final String pcbatestsuccessfilename = "/data/pcbatestsuccess";

    /**
     * Stage numbers stored under "test_type". startNextTest adds one, so HARDWARE through REPORT
     * is the run order. The values must stay consecutive, and the value after REPORT matches no
     * branch in startRunInTest.
     */
    public static final int TEST_TYPE_NONE = 0x00;
    public static final int TEST_TYPE_HARDWARE = 0x01;
    public static final int TEST_TYPE_SOFTWARE = 0x02;
    public static final int TEST_TYPE_CAMERA = 0x03;
    public static final int TEST_TYPE_EMMC = 0x04;
    public static final int TEST_TYPE_DDR = 0x05;
    public static final int TEST_TYPE_REPORT = 0x06;

    /**
     * Static so every activity in the process shares the same step. The initial 0 matches no case
     * in startSoftwareTest until initSoftwareTest sets the first step.
     */
    public static int softwareTestStep = 0;
    public static int deviceTestStep = 0;
    public static boolean mEndDevicetest = false;
    public static boolean mEndSoftWareTest = false;
    public static boolean isCancelTest = false;
    /**
     * Mirrors the "is_item_test" preference. It is reloaded in onCreate and startRunInTest;
     * initRunInTest clears it only in memory.
     */
    public static int isItemTest = 0;
    public static boolean mIsChargeDevicePlugIn = false;

    /**
     * When set, sleep alarms fire after 3 seconds instead of 60.
     */
    public static boolean mIsQuickTest = false;

    // last log file whose permissions were set
    private static String backlogfilename = "null";

    // Camera Test Select Info
    public static final String CAMERA_SELECT_TYPE = "Camera_Selected";
    /**
     * startRunInTest passes the repeat count as the String "3", not an int, so readers of this
     * extra must fetch it as a string.
     */
    public static final String CAMERA_REPEAT_TIMES = "Camera_Repeat_Times";
    public static final String CAMERA_TEST_ITEM = "Camera_Test_Item";

    /**
     * Item codes for the camera test extra; startRunInTest only ever sends ChangeCameraTest.
     */
    public static final int RepeateTest = 1;
    public static final int ChangeCameraTest = 2;
    public static final int PoweroffTest = 3;
    public static final int Videotest = 4;
	public static final int DefaultTestTimes = 200;

    /**
     * These names are the keys of the stored report map. Changing a name's text starts a new count
     * and leaves the old count under the old key in existing report files.
     */
    public static final String SOFTWARE_TP_TEST = "Software open TP Test";
    public static final String SOFTWARE_SHORT_TP_TEST = "Software short TP Test";
    public static final String SOFTWARE_RECEIVE_CIRCLE_TEST = "Software receive circle Test";
    public static final String SOFTWARE_AUDIO_CIRCLE_TEST = "Software speaker circle Test";
    public static final String SOFTWARE_RING_TEST = "Software Ring Test";
    public static final String SOFTWARE_VIB_TEST = "Software VIB Test";
    public static final String SOFTWARE_LCD_TEST = "Software LCD Test";
    public static final String SOFTWARE_WIFI_TEST = "Software Wifi Test";
    public static final String SOFTWARE_BT_TEST = "Software BT Test";

    public static final String SENSOR_GYRO_TEST = "Gyro sensor Test";
    public static final String SENSOR_ACCELEROMETER_TEST = "Gsensor Test";
    public static final String SENSOR_PROXIMITY_TEST = "Proximity sensor Test";
    public static final String SENSOR_LIGHT_TEST = "light sensor Test";
    public static final String SENSOR_MAGNETIC_FIELD_TEST = "magnetic field sensor Test";
    public static final String SENSOR_ORIENTATION_TEST = "orientation sensor Test";

    public static final String CAMERA_BACK_TEST = "back Camera Test";
    public static final String CAMERA_FRONT_TEST = "front Camera Test";

    public static final String EMMC_TEST = "EMMC Test";
    public static final String DDR_TEST = "DDR Test";

    public static final String CHARGE_TEST = "Charge Test";

    public static final String HARDWARE_GPS_TEST = "Reboot GPS Test";
    public static final String HARDWARE_WIFI_TEST = "Reboot wifi Test";
    public static final String HARDWARE_FM_TEST = "Reboot fm Test";
    public static final String HARDWARE_BT_TEST = "Reboot bluetooth Test";

    public static final String I2C_TP_TEST = "I2C TP Test";
    public static final String I2C_ERROR_DEVICE = "NO THIS DEVICE";
    public static final String I2C_MAINCAMERA_TEST = "I2C maincamera Test";
    public static final String I2C_SUBCAMERA_TEST = "I2C subcamera Test";
    public static final String I2C_GYRO_TEST = "I2C Gyro sensor Test";
    public static final String I2C_ACCELEROMETER_TEST = "I2C Gsensor Test";
    public static final String I2C_ALPS_TEST = "I2C ALPS sensor Test";
    public static final String I2C_MAGNETIC_FIELD_TEST = "I2C magnetic field sensor Test";

    public static final String START_DEFAULT_MODE = "start_default_mode";
    public static final int DEFAULT_MODE = 100;
    public static final int QUICKTEST_DEFAULT_MODE = 101;
    // Default test times
    public static final int DEFAULT_HARDWARE_TEST_TIMES = 50;
    /**
     * Run counts written by initDefaultParam; the quick-test defaults write 1 for both instead.
     */
    public static final int DEFAULT_SOFTWARE_TEST_TIMES = 18;

    /**
     * Gathers every report key defined above in one fixed order.
     */
    public static final String[] reportList = { HARDWARE_WIFI_TEST, HARDWARE_BT_TEST,
            HARDWARE_FM_TEST, HARDWARE_GPS_TEST, I2C_TP_TEST, I2C_MAINCAMERA_TEST, I2C_SUBCAMERA_TEST,
            I2C_GYRO_TEST, I2C_ACCELEROMETER_TEST, I2C_ALPS_TEST, I2C_MAGNETIC_FIELD_TEST,
            SOFTWARE_LCD_TEST, SOFTWARE_VIB_TEST, SOFTWARE_RING_TEST,
            SOFTWARE_BT_TEST, SOFTWARE_WIFI_TEST, SOFTWARE_TP_TEST, SOFTWARE_SHORT_TP_TEST,
            SOFTWARE_AUDIO_CIRCLE_TEST, SOFTWARE_RECEIVE_CIRCLE_TEST, SENSOR_GYRO_TEST,
            SENSOR_ACCELEROMETER_TEST, SENSOR_PROXIMITY_TEST, SENSOR_LIGHT_TEST,
            SENSOR_MAGNETIC_FIELD_TEST, SENSOR_ORIENTATION_TEST, CAMERA_BACK_TEST, CAMERA_FRONT_TEST,
    		EMMC_TEST, DDR_TEST, CHARGE_TEST };

    private AlarmManager alarm;
    /**
     * Sleep durations in milliseconds, added to the wall clock. The SLEEP2 variants apply only to
     * the SLEEP3 and SLEEP6 steps.
     */
    private final int ALARM_SLEEP_TIMES = 60 * 1000;
    private final int ALARM_SLEEP2_TIMES = 60 * 1000;

    private final int QUICKTEST_ALARM_SLEEP_TIMES = 3 * 1000;
    private final int QUICKTEST_ALARM_SLEEP2_TIMES = 3 * 1000;

    private PowerManager powerManager;

    private PowerManager.WakeLock wakeLock;
    private boolean screen_keep_flag;
    /**
     * Holds activities registered through addDeviceTestActivity. finishDeviceTest finishes and
     * empties it before each device sub-step starts.
     */
    private List<Activity> DeviceTestActivityList = new ArrayList<Activity>();

    public GlobalVariableApp() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Kept in a static field so the static report helpers can reach app-private files without
        // a caller-supplied context.
        mContext = this.getApplicationContext();

        SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
        // The name is rebuilt from the preference. A new name written by initDefaultParam takes
        // effect only after onCreate or initRunInTest reads it again.
        mReportName = mPrefs.getString("reportname", "0") + "report.dat";

        // Restores the item-test flag when the process restarts partway through a run.
        isItemTest = mPrefs.getInt("is_item_test", 0);

        initLogPath();

        // Cleared so the first log write in a new process runs chmod on the day's file again.
        backlogfilename = "null";
    }

    /** test status */
    public void initRunInTest() {
        // Resets only in-memory step state. The stored test_type is left untouched, so a later
        // startRunInTest resumes at the saved stage.
        log_dd("initRunInTest");
        isCancelTest = false;
        softwareTestStep = 0;
        mEndSoftWareTest = false;
        deviceTestStep = 0;
        isItemTest = 0;

        SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
        mReportName = mPrefs.getString("reportname", "0") + "report.dat";
    }

    /**
     * Starts a fresh run. It writes a report name from the current time, resets the counters to
     * their defaults, and sets test_type to HARDWARE so startRunInTest begins with the reboot
     * stage. Time.month is zero-based, hence the +1. Fields are not zero-padded, so 9:05:07 gives
     * "9-5-7".
     */
    public void initDefaultParam() {
        log_ii("initDefaultParam");
        Time t = new Time();
        t.setToNow();
        String day = t.year + "-" + (1 + t.month) + "-" + t.monthDay;
        String time = t.hour + "-" + t.minute + "-" + t.second;
        String reportname = day + "-" + time;
        SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString("reportname", reportname);
        ed.putInt("reboot_total_times", DEFAULT_HARDWARE_TEST_TIMES);
        ed.putInt("is_item_test", 0);
        ed.putInt("reboot_cur_time", 1);
        ed.putInt("software_test_times", DEFAULT_SOFTWARE_TEST_TIMES);
        ed.putInt("software_test_cur_time", 1);
        ed.putInt("test_type", TEST_TYPE_HARDWARE);
        ed.putInt("battery_charge", STATUS_NONE);
        ed.putInt("battery_charge_Extra", STATUS_NONE);
        ed.commit();
    }

    /**
     * Same reset as initDefaultParam, but every total is 1 for a single quick pass. It logs the
     * same "initDefaultParam" text, so the two calls can't be told apart in the log.
     */
    public void initQuicktestDefaultParam() {
        log_ii("initDefaultParam");
        Time t = new Time();
        t.setToNow();
        String day = t.year + "-" + (1 + t.month) + "-" + t.monthDay;
        String time = t.hour + "-" + t.minute + "-" + t.second;
        String reportname = day + "-" + time;
        SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString("reportname", reportname);
        ed.putInt("reboot_total_times", 1);
        ed.putInt("is_item_test", 0);
        ed.putInt("reboot_cur_time", 1);
        ed.putInt("software_test_times", 1);
        ed.putInt("software_test_cur_time", 1);
        ed.putInt("test_type", TEST_TYPE_HARDWARE);
        ed.putInt("battery_charge", STATUS_NONE);
        ed.putInt("battery_charge_Extra", STATUS_NONE);
        ed.commit();
    }

    /**
     * Jumps straight to a stage by overwriting test_type; nothing is started until startRunInTest
     * is called.
     */
    public void setRunInTestStep(int step) {
        log_dd("setRunInTestStep:" + step);
        SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putInt("test_type", step);
        ed.commit();
    }

    /**
     * Dispatches on the stored stage. FLAG_ACTIVITY_NEW_TASK is required because the application
     * context, not an activity, starts these activities. TEST_TYPE_NONE, or any value past REPORT,
     * launches nothing.
     */
    public void startRunInTest() {
        SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
        int testType = mPrefs.getInt("test_type", TEST_TYPE_NONE);
        isItemTest = mPrefs.getInt("is_item_test", 0);
        log_dd("startRunInTest, type = " + testType + ", is_item_test = " + isItemTest);
        if (testType == TEST_TYPE_HARDWARE) {
            log_dd("startRunInTest, TEST_TYPE_HARDWARE");
            Intent iReboot = new Intent(this, RebootContinuouslyActivity.class);
            iReboot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(iReboot);
        } else if (testType == TEST_TYPE_SOFTWARE) {
            log_dd("startRunInTest, TEST_TYPE_SOFTWARE");
            Intent iReboot = new Intent(this, SoftWareTestActivity.class);
            iReboot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(iReboot);
        } else if (testType == TEST_TYPE_CAMERA) {
            log_dd("startRunInTest, TEST_TYPE_CAMERA");
            Intent i = new Intent(this, CameraTestHuaweiActivity.class);
            i.putExtra(CAMERA_SELECT_TYPE, 0);
            i.putExtra(CAMERA_REPEAT_TIMES, "3");
            i.putExtra(CAMERA_TEST_ITEM, ChangeCameraTest);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if (testType == TEST_TYPE_EMMC) {
            log_dd("startRunInTest, EMMCTestActivity");
            Intent i = new Intent(this, EMMCTestActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if (testType == TEST_TYPE_DDR) {
            log_dd("startRunInTest, TEST_TYPE_DDR");
            Intent i = new Intent(this, DDRTestActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }else if (testType == TEST_TYPE_REPORT) {
            log_dd("startRunInTest, TEST_TYPE_REPORT");
            Intent i = new Intent(this, TestReportActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Advances the stage and launches it. For example, a stored 2 (SOFTWARE) becomes 3 and starts
     * the camera test, and 0 (NONE) becomes HARDWARE. commit is synchronous, so startRunInTest
     * reads the new value.
     */
    public void startNextTest() {
        SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        int nextTest = mPrefs.getInt("test_type", TEST_TYPE_NONE);
        ed.putInt("test_type", ++nextTest);
        ed.commit();
        startRunInTest();
    }

    /**
     * Storing NONE makes later startRunInTest calls launch nothing; the in-memory step counters
     * are left unchanged.
     */
    public void stopRunInTest() {
        log_dd("stopRunInTest");
        SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putInt("test_type", TEST_TYPE_NONE);
        ed.commit();
    }

    public void initSoftwareTest() {
        log_dd("initSoftwareTest");
        softwareTestStep = TEST_SOFTWARE_BACKLIGHT;
    }

    public void setSoftwareTestStep(int step) {
        softwareTestStep = step;
    }

    /**
     * Runs one software step per call. Trace: step 1 launches the backlight activity and moves to
     * 2; the next call launches LCD and moves to 3. The call after that arms a sleep alarm without
     * advancing. The step is incremented after startActivity, but the extra already carries the
     * old value.
     */
    public void startSoftwareTest() {
        log_dd("startSoftwareTest, softwareTestStep = " + softwareTestStep);
        Intent i;
        switch (softwareTestStep) {
        case TEST_SOFTWARE_BACKLIGHT:
            i = new Intent(this, backlightActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(SOFTWARE_TEST_STEP, softwareTestStep);
            startActivity(i);
            softwareTestStep++;
            break;

        case TEST_SOFTWARE_LCD:
            i = new Intent(this, LcdActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(SOFTWARE_TEST_STEP, softwareTestStep);
            startActivity(i);
            softwareTestStep++;
            break;

        // Reuses LcdActivity; the step extra is what separates the video pass from the LCD pass.
        case TEST_SOFTWARE_VIDIO:
            i = new Intent(this, LcdActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(SOFTWARE_TEST_STEP, softwareTestStep);
            startActivity(i);
            softwareTestStep++;
            break;

        // Sleep steps schedule a wake-up alarm and leave softwareTestStep unchanged. SLEEP6 is not
        // in this group; it ends the test instead.
        case TEST_SOFTWARE_SLEEP1:
        case TEST_SOFTWARE_SLEEP2:
        case TEST_SOFTWARE_SLEEP3:
        case TEST_SOFTWARE_SLEEP4:
        case TEST_SOFTWARE_SLEEP5:
            startSleepAlarm(softwareTestStep);
            break;

        // Audio steps do not advance softwareTestStep here.
        case TEST_SOFTWARE_AUDIO:
            i = new Intent(this, Audio_Test.class);
            i.putExtra(SOFTWARE_TEST_STEP, softwareTestStep);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            break;

        case TEST_SOFTWARE_AUDIO2:
            i = new Intent(this, AudioReceiverTestActivity.class);
            i.putExtra(SOFTWARE_TEST_STEP, softwareTestStep);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            break;

        case TEST_SOFTWARE_DEVICE:
        case TEST_SOFTWARE_DEVICE2:
            i = new Intent(this, DeviceTestActivity.class);
            i.putExtra(SOFTWARE_TEST_STEP, softwareTestStep);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            softwareTestStep++;
            break;

        // The final step only sets the end flag; it launches nothing and schedules no alarm.
        case TEST_SOFTWARE_SLEEP6:
            mEndSoftWareTest = true;
            break;
        default:
            break;
        }
    }

    /**
     * Schedules a wall-clock RTC_WAKEUP alarm, then turns the screen off right away; the alarm
     * broadcast wakes the device for the next step. Request code 0 with FLAG_CANCEL_CURRENT means
     * each new alarm replaces any pending one from an earlier step.
     */
    private void startSleepAlarm(int step) {
        log_dd("startSleepAlarm, step = " + step);
        alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);// 定义闹钟
        long time = System.currentTimeMillis() + (mIsQuickTest? QUICKTEST_ALARM_SLEEP_TIMES :ALARM_SLEEP_TIMES);
        Intent intent = new Intent(TEST_SOFTWARE_DEVICE_ACTION);
        // SLEEP3 and SLEEP6 use the SLEEP2 durations; the other sleep steps keep the value
        // computed above.
        if (step == TEST_SOFTWARE_SLEEP3 || step == TEST_SOFTWARE_SLEEP6) {
            time = System.currentTimeMillis() + (mIsQuickTest? QUICKTEST_ALARM_SLEEP2_TIMES :ALARM_SLEEP2_TIMES);
        }
        intent.putExtra(SOFTWARE_TEST_STEP, step);

        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // 设置当前时间的时间，毫秒为单位
        alarm.set(AlarmManager.RTC_WAKEUP, time, sender);
        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Passing the current uptime as the event time makes the sleep request count as happening
        // now.
        powerManager.goToSleep(SystemClock.uptimeMillis());
    }

    /**
     * Static, so it can be called without the application instance; it rewinds to the first sensor
     * and clears the end flag.
     */
    public static void initDeviceTest() {
        deviceTestStep = DEVICE_TEST_GYRO_SENSOR;
        mEndDevicetest = false;
    }

    public static boolean isEndDeviceTest() {
        return mEndDevicetest;
    }

    public boolean isEndSoftWareTest() {
        return mEndSoftWareTest;
    }

    /**
     * The list keeps strong references until finishDeviceTest runs.
     */
    public void addDeviceTestActivity(Activity activity) {
        DeviceTestActivityList.add(activity);
    }

    public void finishDeviceTest() {
        for (Activity activity : DeviceTestActivityList) {
            activity.finish();
        }

        DeviceTestActivityList.clear();
    }

    /**
     * Advances the step before checking the sensor, so when a sensor is missing the recursive call
     * moves on to the next one. Trace: with no gyroscope, the step becomes 2 and the recursion
     * checks the accelerometer. After the magnetic step the value is 5, and the next call hits
     * default and sets mEndDevicetest. Recursion depth is at most four.
     */
    public void startDeviceTestTest() {
        finishDeviceTest();
        log_dd("startDeviceTestTest, deviceTestStep = " + deviceTestStep);
        Intent i;
        SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        switch (deviceTestStep) {
        case DEVICE_TEST_GYRO_SENSOR:
            deviceTestStep++;
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                i = new Intent(this, Gyro_Activity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else {
                startDeviceTestTest();
            }
            break;

        case DEVICE_TEST_GSENSOR:
            deviceTestStep++;
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                i = new Intent(this, GsensorActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else {
                startDeviceTestTest();
            }
            break;

        case DEVICE_TEST_ALPS_SENSOR:
            deviceTestStep++;
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
                i = new Intent(this, AlpsTestActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else {
                startDeviceTestTest();
            }
            break;

        case DEVICE_TEST_MAGNETIC_FIELD_SENOSR:
            deviceTestStep++;
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
                i = new Intent(this, Magnetic_Activity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else {
                startDeviceTestTest();
            }
            break;

        default:
            mEndDevicetest = true;
            break;
        }
    }

    // log helpers
    public static void log_dd(String str) {
        log("d", str);
    }

    /**
     * The tagged variants put the tag into the file line; the untagged ones pass an empty tag.
     */
    public static void log_dd(String tag, String str) {
        log(tag, "d", str);
    }

    public static void log_ii(String str) {
        log("i", str);
    }

    public static void log_ii(String tag, String str) {
        log(tag, "i", str);
    }

    public static void log_vv(String str) {
        log("v", str);
    }

    public static void log_vv(String tag, String str) {
        log(tag, "v", str);
    }

    public static void log_ee(String str) {
        log("e", str);
    }

    public static void log_ee(String tag, String str) {
        log(tag, "e", str);
    }

    /**
     * With the empty tag the file line shows two spaces between the mode and the text.
     */
    public static void log(String mode, String str) {
        log("", mode, str);
    }

    /**
     * Appends one line, "y-m-d h:m:s mode tag text" ending in CRLF, to the current day's file,
     * opening a new writer on every call. Write failures go only to logcat. Logcat always gets
     * just the text at debug level under TAG, whatever the mode and tag.
     */
    public static void log(String tag, String mode, String str) {
        Time t = new Time();
        t.setToNow();
        String day = t.year + "-" + (1 + t.month) + "-" + t.monthDay;
        String time = t.hour + ":" + t.minute + ":" + t.second;
        String logfilename = LOG_SAVE_PATH + day + "log.txt";
        // Recreated on every call in case the directory was removed while the app was running.
        File file = new File(LOG_SAVE_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }

        // checkChmod acts only on a file that exists, so a new day's file gets its mode on the log
        // call after the one that creates it.
        checkChmod(logfilename);

        try {
            FileWriter fileW = new FileWriter(logfilename, true);
            fileW.write(day + " " + time + " " + mode + " " + tag + " " + str + "\r\n");
            fileW.close();
        } catch (Exception e) {
            Log.d(TAG, "log_dd() Exception:" + e);
        }
        Log.d(TAG, str);
    }

    /**
     * Creates the log directory at startup and sets its mode so the files below it can be read
     * outside the app.
     */
    private void initLogPath() {
        File file = new File(LOG_SAVE_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        chmodFile(LOG_SAVE_PATH);
    }

    /**
     * backlogfilename remembers the last file changed, so a chmod process starts once per file per
     * process rather than on every log line.
     */
    private static void checkChmod(String filename) {
        File file = new File(filename);
        if (file.exists()) {
            if (!filename.equals(backlogfilename)) {
                chmodFile(filename);
                backlogfilename = filename;
                Log.d(TAG, "checkChmod(), backlogfilename:" + backlogfilename);
            }
        }
    }

    /**
     * Checks that LOG_SAVE_PATH exists, not the given path, then runs "chmod 744" in a child
     * process and waits for it. A non-zero exit or an exception is only logged.
     */
    private static void chmodFile(String path) {
        File file = new File(LOG_SAVE_PATH);
        if (file.exists()) {
            try {
                Process p = Runtime.getRuntime().exec("chmod 744 " + path);
                if (p.waitFor() == 0) {
                    Log.d(TAG, "chmodFile() chmod success!");
                } else {
                    Log.d(TAG, "chmodFile() chmod fail!");
                }
            } catch (Exception e) {
                Log.d(TAG, "chmodFile() Exception:" + e);
            }
        }
    }

    /**
     * Reads the whole map, updates one entry and writes it all back. Trace: the first failed "DDR
     * Test" gives total 1, fail 1; a later pass makes it total 2, fail 1. It depends on mContext
     * and mReportName from onCreate.
     */
    public static void reportSave(String testType, boolean isPass) {
        log_ii("reportSave():" + mReportName + ", type=" + testType + ", isPass=" + isPass);
        ReportUtil reportutil;
        HashMap<String, ReportUtil> report = reportRead();

        if (report.containsKey(testType)) {
            report.get(testType).total++;
            if (!isPass) {
                report.get(testType).fail++;
            }
        } else {
            reportutil = new ReportUtil();
            reportutil.total = 1;
            reportutil.fail = 0;
            if (!isPass) {
                reportutil.fail = 1;
            }
            report.put(testType, reportutil);
        }
        log_ii("reportSave():, type=" + testType + ", total=" + report.get(testType).total
                + ", fail=" + report.get(testType).fail);
        saveObject(mContext, report, mReportName);
    }

    /**
     * An absent or unreadable report file yields an empty map, so callers never get null.
     */
    public static HashMap<String, ReportUtil> reportRead() {
        HashMap<String, ReportUtil> report = (HashMap) readObject(mContext, mReportName);
        if (report == null) {
            log_dd("reportSave(), report is null");
            report = new HashMap<String, ReportUtil>();
        }
        return report;
    }

    /**
     * True only if the current report file exists in app-private storage.
     */
    public static boolean isExistReportFile() {
        boolean ret = false;
        log_ii("isExistReportFile():" + mReportName);
        if (isExistDataCache(mContext, mReportName)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns null when the file is absent or cannot be read. An InvalidClassException means the
     * stored object no longer matches the class, so the file is deleted and the next read starts
     * empty. Closing a stream that was never opened throws inside its own try and is ignored.
     */
    public static Serializable readObject(Context context, String file) {
        if (!isExistDataCache(context, file))
            return null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = context.openFileInput(file);
            ois = new ObjectInputStream(fis);
            return (Serializable) ois.readObject();
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
            // 反序列化失败 - 删除缓存文件
            if (e instanceof InvalidClassException) {
                File data = context.getFileStreamPath(file);
                data.delete();
            }
        } finally {
            try {
                ois.close();
            } catch (Exception e) {
            }
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Mode 0 (private) replaces the file's contents. It returns false on any failure; reportSave
     * ignores the result.
     */
    public static boolean saveObject(Context context, Serializable ser, String file) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = context.openFileOutput(file, 0);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(ser);
            oos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                oos.close();
            } catch (Exception e) {
            }
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    private static boolean isExistDataCache(Context context, String cachefile) {
        boolean exist = false;
        File data = context.getFileStreamPath(cachefile);
        if (data.exists())
            exist = true;
        return exist;
    }

    // for CPU usage
    public long startTotal = 0;
    /**
     * Jiffy sums from the aggregate line of /proc/stat, taken at start and stop. cpuUsedPersent
     * keeps the last computed value.
     */
    public long startIdle = 0;
    public long stopTotal = 0;
    public long stopIdle = 0;
    public int cpuUsedPersent = 0;

    private void initCpuUsedParam() {
        startTotal = 0;
        startIdle = 0;
        stopTotal = 0;
        stopIdle = 0;
    }

    /**
     * Busy time is total minus idle; the result is the busy increase over the total increase.
     * Trace: start 1000 total, 800 idle; stop 1500 total, 1100 idle; 100 × (400 − 200) / 500 = 40.
     * If any sample is zero it returns false and leaves the previous percent.
     */
    private boolean calcCpuUsedPersent() {
        boolean ret = true;
        if (startTotal != 0 && startIdle != 0 && stopTotal != 0 && stopIdle != 0) {
            cpuUsedPersent = (int) ((100 * ((stopTotal - stopIdle) - (startTotal - startIdle))) / (stopTotal - startTotal));
            log_dd(TAG, "calcCpuUsedPersent() :" + cpuUsedPersent);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Clears all sums before sampling, because getStatData adds to the fields rather than
     * assigning them.
     */
    public void startTestCpuUsed() {
        initCpuUsedParam();
        getStatData(true);
    }

    /**
     * Only the stop sums are cleared, so the start sample from startTestCpuUsed is kept for the
     * comparison.
     */
    public boolean stopTestCpuUsed() {
        stopTotal = 0;
        stopIdle = 0;
        boolean ret = getStatData(false);
        if (ret) {
            ret = calcCpuUsedPersent();
        }

        return ret;
    }

    /**
     * The first line of /proc/stat is "cpu", two spaces, then the counters, so splitting on single
     * spaces leaves an empty string at index 1. Indices 2 to 9 are user, nice, system, idle,
     * iowait, irq, softirq and steal, and index 5 is idle. A parse failure returns false with
     * partial sums.
     */
    private boolean getStatData(boolean isStart) {
        boolean ret = true;
        try (RandomAccessFile statFile = new RandomAccessFile("/proc/stat", "r")) {
            String load = statFile.readLine();
            log_dd(TAG, "getStatData() load:" + load);
            String[] data = load.split(" ");
            for (int i = 2; i < 10; i++) {
                if (isStart) {
                    startTotal += Long.parseLong(data[i]);
                    if (i == 5) {
                        startIdle += Long.parseLong(data[i]);
                    }
                } else {
                    stopTotal += Long.parseLong(data[i]);
                    if (i == 5) {
                        stopIdle += Long.parseLong(data[i]);
                    }
                }
            }
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    // for DDR Test
    public static void saveDDRTestResult() {
        // Counts as a pass only when the first byte is the character '0'. A missing, empty or
        // unreadable file is recorded as a fail.
        boolean ret = false;
        try (FileInputStream fin = new FileInputStream(DDR_RESULT_FILENAME)) {
            int lenth = fin.available();
            if (lenth > 0) {
                byte[] bytes = new byte[lenth];
                fin.read(bytes);
                log_dd("saveDDRTestResult, read file lenth=" + lenth + "bytes[0] = " + bytes[0]);
                if (bytes[0] == '0') {
                    ret = true;
                }
            } else {
                log_dd("saveDDRTestResult, read file lenth=" + lenth);
            }
        } catch (Exception e) {
        }

        reportSave(DDR_TEST, ret);
    }

    /**
     * Reads the record through the binder agent and, if it is longer than 105 bytes and byte 104
     * equals 100, sets that byte to 0 and writes the record back. A RemoteException is only
     * printed, and the two report files are deleted either way.
     */
    public static void resetMMITestFlag() {
        int result;
        IBinder binder = ServiceManager.getService("NvRAMAgent");
        NvRAMAgent agent = NvRAMAgent.Stub.asInterface(binder);
        try {
            byte[] buff = agent.readFile(AP_CFG_REEB_PRODUCT_INFO_LID);
            log_dd("readTestFlag, buflen=" + buff.length);
            if (buff.length > 105) {
                log_dd("readTestFlag, buf[104]=" + buff[104] + ", buff[105]=" + buff[105]);
                if (buff[104] == 100) {
                    buff[104] = 0;
                    result = agent.writeFile(AP_CFG_REEB_PRODUCT_INFO_LID, buff);
                    log_dd("agent.writeFile=" + result);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        deleteoneFile(mmi_reportlistname);
        deleteoneFile(testsuccessfilename);
    }

    /**
     * Record id passed to the agent's readFile and writeFile in resetMMITestFlag.
     */
    public static final int AP_CFG_REEB_PRODUCT_INFO_LID = 36;

    /**
     * A missing file or a failed delete is only logged; nothing is returned to the caller.
     */
    public static void deleteoneFile(String fileName) {
        File file = new File(fileName);
        log_dd("deleteFile :" + fileName);
        if (file.exists()) {
            if (file.delete()) {
                log_dd("deleteFile success!");
            } else {
                log_dd("deleteFile fail!");
            }
        } else {
            log_dd("file not exist!");
        }
    }

}
