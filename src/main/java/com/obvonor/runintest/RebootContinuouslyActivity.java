/*
 * Runs one round of a reboot run-in test per launch. It shows and advances a reboot counter stored
 * in the "runintest_pref" preferences. When the stored test type is the hardware test, it starts a
 * worker thread that cycles Wi-Fi, Bluetooth and GPS on and off, briefly starts FM when a headset
 * is present, and saves a result for each through GlobalVariableApp.reportSave. The worker learns
 * of state changes only through the shared flag bits, which the broadcast receiver and the GPS
 * status listener set. It then hands over to the next test or keeps sending a reboot broadcast
 * until isCancel is set.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileReader;

public class RebootContinuouslyActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "hwtest";
    public static final int DefaultTestTimes = 200;
    private EditText mtestTimes;
    private TextView rebootHardwareWifi;
    private TextView rebootHardwareBluetooth;
    private TextView rebootHardwareTimes;
    private TextView rebootHardwareGPS;
    private TextView rebootHardwareFM;
    private Button stoprebootBackButton;
	
	/**
	 * Reboot counters loaded from preferences in initUI. curTime keeps the value read before the
	 * stored count is advanced, so the worker thread compares the pre-increment count with the
	 * total.
	 */
	private static int totalTime = 0;
	private static int curTime = 0;
    /**
     * Bit set shared across threads. 0x01 is ORed in when an enabled, on or started event arrives,
     * and 0x02 when a disabled, off or stopped event arrives. So 0x03 means both were seen since
     * the worker thread last reset it to 0. Wi-Fi, Bluetooth and GPS events all write the same
     * bits, whichever phase is running.
     */
    private static volatile int flag = 0;
	
    /**
     * wifi 设备
     */
    private WifiManager wifimanager;
	
    /**
     * 定位服务
     */
    private LocationManager mLocationMgr = null;
	
    /**
     * 定位服务监听
     */
    private LocationListener mLocationListener = null;
    private GpsStatus.Listener mGpsStatusListener = null;
    /**
     * Set by onDestroy and the stop button. The worker thread checks it only at fixed points
     * between steps, so it may keep sleeping until its current wait ends before it returns.
     */
    private volatile boolean isCancel = false;
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Position in the volume-key exit sequence handled by onKeyDown; 0 means no progress.
     */
    private int exitkey = 0; 
    /**
     * Seconds counter of the worker thread's wait loops, reset before each wait and logged
     * afterwards as the time taken.
     */
    private int times = 0;
	
    private String mRepeatTimes = String.valueOf(DefaultTestTimes);
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reboot_continuously);
		
        Window win = getWindow();
        // Keeps the screen on, and the added flags dismiss the keyguard and turn the screen on, so
        // the counter and status lines show right after each boot. The two added constants are
        // distinct single bits, so adding them gives the same value as ORing them.
        win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD + WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= 0x80000000;
        win.setAttributes(params);
		
        // Only a launch that carries the default-mode extra resets the application's default
        // parameters and run-in state. Other launches keep whatever state the application already
        // holds.
        if (getIntent().getIntExtra(GlobalVariableApp.START_DEFAULT_MODE, 0) == GlobalVariableApp.DEFAULT_MODE) {
            ((GlobalVariableApp)getApplication()).initDefaultParam();
            ((GlobalVariableApp)getApplication()).initRunInTest();
        }

        // Must run before the thread starts. It loads curTime and totalTime, which the thread
        // compares at the end, and creates the GPS status listener that sets flag during the GPS
        // phase.
        initUI();

        wifimanager = (WifiManager)getSystemService(Context.WIFI_SERVICE); 
        
        SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
                
        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        // Registered before the thread is started, so no Wi-Fi or Bluetooth state change the
        // thread causes can be missed. The receiver stays registered until onDestroy.
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(hardwareStateChangeBroadcastReceiver, intentFilter);

        // The hardware cycle runs only when the stored test type is the hardware test. Otherwise
        // the screen just shows the counters and status lines.
        if (mPrefs.getInt("test_type", GlobalVariableApp.TEST_TYPE_NONE) == GlobalVariableApp.TEST_TYPE_HARDWARE) {
            // Runs off the main thread because it sleeps for many seconds, while the main thread
            // keeps delivering the broadcasts and GPS events it waits for.
            Thread rebootThread = new Thread(runnable);
            rebootThread.start();
        }       
    }
    
    @Override
    protected void onResume() {
        Log.d(TAG, "lzq,onResume 11");
        super.onResume();
    }
    
    
	
	
    /*
     * 初始化UI界面
     */
    private void initUI() {
		
        SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor ed = mPrefs.edit();

		rebootHardwareWifi = (TextView)findViewById(R.id.rebootHardwareWifiTextView);
		rebootHardwareBluetooth = (TextView)findViewById(R.id.rebootHardwareBluetoothTextView);
		rebootHardwareGPS = (TextView)findViewById(R.id.rebootHardwareGPSTextView);
        rebootHardwareGPS.setText("");
		
        rebootHardwareFM = (TextView)findViewById(R.id.rebootHardwareFMTextView);

        // The FM line reflects the headset only at this moment. The worker thread checks the
        // headset again before the FM step.
        if (!checkHeadset()) {
            rebootHardwareFM.setText(getString(R.string.reboot_hardware_item_fm_need_earphone));
            rebootHardwareFM.setTextColor(Color.RED);
        } else {
            rebootHardwareFM.setText(getString(R.string.reboot_hardware_item_fm_startup));
            rebootHardwareFM.setTextColor(Color.GREEN);
        }
        stoprebootBackButton = (Button)findViewById(R.id.stoprebootBackButton);
        stoprebootBackButton.setOnClickListener(this);
        stoprebootBackButton.setText(R.string.stop_reboot_and_back);
        // The stop button starts hidden; the volume-key sequence in onKeyDown also ends the run.
        stoprebootBackButton.setVisibility(View.GONE);

        // Missing keys read as 0, so a device with no stored counters shows 0 / 0 and finishes
        // after its first round.
        curTime =  mPrefs.getInt("reboot_cur_time", 0);
        totalTime = mPrefs.getInt("reboot_total_times", 0);

        String pstr = getString(R.string.repeat_test_times) + curTime + " / " + getString(R.string.repeat_total_times) + totalTime;
        Log.d(TAG, "baal,onCreate:"+pstr);
        GlobalVariableApp.log_ii(TAG, pstr);
        rebootHardwareTimes = (TextView)findViewById(R.id.rebootHardwareTimesTextView);
        rebootHardwareTimes.setText(pstr);
       
        // Advances only the stored count, not curTime. Example with a total of 3 and a stored
        // count of 0: this boot shows 0 / 3 and stores 1, and the thread sees 0 != 3 and reboots.
        // The boots showing 1 and 2 do the same. The boot showing 3 stores nothing and ends the
        // test, so the hardware cycle runs four times.
        if (curTime < totalTime) {
            ed.putInt("reboot_cur_time", curTime + 1);
            ed.commit();
        }
		
        // Comes after the views are looked up, because the GPS status listener writes to
        // rebootHardwareGPS.
        initGPS();
    
    }

    /**
     * 硬件状态监听
     * 分别监听蓝牙 wifi 
     */
    private BroadcastReceiver hardwareStateChangeBroadcastReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each registered broadcast. It updates the status text and
        // ORs a bit into flag only for final states, so transitional states such as enabling or
        // turning off change the text but not the bits.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG,"onReceive");
            String action = intent.getAction();
            //监听WIFI状态改变

            int wifistatus = wifimanager.getWifiState();
            // The Wi-Fi state is read from WifiManager rather than from the intent. It is read on
            // Bluetooth broadcasts too, but used only for Wi-Fi ones.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                GlobalVariableApp.log_dd(TAG, "WIFI_STATE_CHANGED_ACTION:" + wifistatus);
                switch (wifistatus) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        rebootHardwareWifi.setText(getString(R.string.reboot_hardware_item_wifi)+getString(R.string.wifiDisabled));
                        rebootHardwareWifi.setTextColor(Color.RED);
                        flag = flag|0x02;
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        rebootHardwareWifi.setText(getString(R.string.reboot_hardware_item_wifi)+getString(R.string.wifiDisabling));
                        rebootHardwareWifi.setTextColor(Color.RED);
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        rebootHardwareWifi.setText(getString(R.string.reboot_hardware_item_wifi)+getString(R.string.wifiEnable));
                        rebootHardwareWifi.setTextColor(Color.GREEN);
                        flag = flag|0x01;
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        rebootHardwareWifi.setText(getString(R.string.reboot_hardware_item_wifi)+getString(R.string.wifiEnabling));
                        rebootHardwareWifi.setTextColor(Color.GREEN);
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        rebootHardwareWifi.setText(getString(R.string.reboot_hardware_item_wifi)+getString(R.string.wifiUnknown));
                        rebootHardwareWifi.setTextColor(Color.RED);		
                        break;
                    default:
                        break;
                }
            }
                
            //监听BLUETOOTH状态改变
            int state = intent.getIntExtra(
                BluetoothAdapter.EXTRA_STATE, 
                BluetoothAdapter.ERROR);
            // A missing state extra yields BluetoothAdapter.ERROR, which falls into the unknown
            // branch and sets no bit.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                GlobalVariableApp.log_dd(TAG, "android.bluetooth.adapter.action.STATE_CHANGED:" + state);
                if (state == BluetoothAdapter.STATE_ON) {
                    rebootHardwareBluetooth.setText(getString(R.string.reboot_hardware_item_bluetooth)+getString(R.string.bluetooth_on));
                    rebootHardwareBluetooth.setTextColor(Color.GREEN);
                    flag = flag|0x01;
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    rebootHardwareBluetooth.setText(getString(R.string.reboot_hardware_item_bluetooth)+getString(R.string.bluetooth_off));
                    rebootHardwareBluetooth.setTextColor(Color.RED);
                    flag = flag|0x02;
                } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
                    rebootHardwareBluetooth.setText(getString(R.string.reboot_hardware_item_bluetooth)+getString(R.string.bluetooth_turning_on));
                    rebootHardwareBluetooth.setTextColor(Color.GREEN);
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    rebootHardwareBluetooth.setText(getString(R.string.reboot_hardware_item_bluetooth)+getString(R.string.bluetooth_turning_off));
                    rebootHardwareBluetooth.setTextColor(Color.RED);
                } else {
                    rebootHardwareBluetooth.setText(getString(R.string.reboot_hardware_item_bluetooth)+getString(R.string.bluetooth_state_unknown));
                    rebootHardwareBluetooth.setTextColor(Color.RED);
                }
            } 
        }
    };

    /**
     *执行wifi开关
     * 执行蓝牙开关
     * GPS开关
     * FM开关
     * 
     */
    Runnable runnable = new Runnable() {
        // Each radio phase follows one pattern: force it off if on, reset flag to 0, switch it on
        // and wait up to 30 one-second steps for flag to be exactly 0x01. It then switches it off,
        // waits up to 30 steps for 0x03, and reports a pass only if flag is 0x03. Example: the on
        // event arrives after 4 s and the off event 2 s later, so the loops end at times 4 and 2
        // and the phase passes. If the off event never comes, the second loop runs all 30 steps
        // and the phase fails.
        public void run() {
            Log.d(TAG, "baal,Runnable start");
            /*wifi*/
            int wifistate = wifimanager.getWifiState();
            GlobalVariableApp.log_dd("wifistate = " + wifistate);
            // A radio still enabling gets 5 s to settle before it is turned off, and each forced
            // turn-off gets 5 s before the phase's own on/off cycle starts.
            if (wifistate == WifiManager.WIFI_STATE_ENABLING || wifistate == WifiManager.WIFI_STATE_ENABLED) {
                if (wifistate == WifiManager.WIFI_STATE_ENABLING) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                GlobalVariableApp.log_dd("setWifiEnabled false"); 
                wifimanager.setWifiEnabled(false);
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            GlobalVariableApp.log_dd("setWifiEnabled true"); 
            // Reset right before switching on, so bits left by earlier events do not count toward
            // this phase.
            flag = 0;
            times = 0;
            wifimanager.setWifiEnabled(true);
            // Ends as soon as flag equals 0x01 exactly. Any other bit set meanwhile keeps it
            // waiting until the 30-step limit.
            while (times < 30 && flag != 0x01) { 
                //最多等待30秒
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                times ++;
            }
            GlobalVariableApp.log_dd("setWifiEnabled true time:" + times); 
            GlobalVariableApp.log_dd("setWifiEnabled false"); 
            wifimanager.setWifiEnabled(false);
            Log.d(TAG, "baal,Runnable wifi disable");
            // Cancel checks sit after each switch-off. A cancelled run returns with the radio just
            // asked to turn off, and no result is saved for the unfinished phase.
            if (isCancel) return;
            times = 0;
            while (times < 30 && flag != 0x03) { 
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                times ++;
            }
            GlobalVariableApp.log_dd("setWifiEnabled false time:" + times); 
            if (isCancel) return;

            GlobalVariableApp.log_ii(TAG, "flag = " + flag);
            GlobalVariableApp.reportSave(GlobalVariableApp.HARDWARE_WIFI_TEST, flag == 0x03);
            /*bluetooth*/ 
            Log.d(TAG, "baal,Runnable bluetooth start");
            // Bluetooth follows the same pattern through the adapter's enable and disable. The 5 s
            // settling wait follows only the turn-off of an adapter that was already on.
            if (adapter.isEnabled()) {
                GlobalVariableApp.log_dd("bluetooth is enable");
                adapter.disable();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            GlobalVariableApp.log_dd("bluetooth enable");
            flag = 0;
            adapter.enable();
            times = 0;
            while (times < 30 && flag != 0x01) { 
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                times ++;
            }
            GlobalVariableApp.log_dd("bluetooth enable time:" + times); 
            GlobalVariableApp.log_dd("bluetooth disable");
            adapter.disable(); 
            Log.d(TAG, "baal,Runnable bluetooth end");
            if (isCancel) return;
            times = 0;
            while (times < 30&& flag != 0x03) { 
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                times ++;
            }
            GlobalVariableApp.log_dd("bluetooth disable time:" + times); 
            if (isCancel) return;
            GlobalVariableApp.log_ii(TAG, "flag = " + flag);
            GlobalVariableApp.reportSave(GlobalVariableApp.HARDWARE_BT_TEST, flag == 0x03);
            
            /*GPS*/
			
            if (isGPSopen()) {
                GlobalVariableApp.log_dd("GPS is open");
                closeGPS();
                if(isCancel) return;
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The GPS phase switches the provider through the secure setting. Its bits come from
            // the GpsStatus listener created in initGPS, on GPS_EVENT_STARTED and
            // GPS_EVENT_STOPPED. A provider found open is closed first and given 5 s, with a
            // cancel check between.
            Log.d(TAG, "baal,Runnable open GPS");
            flag = 0;
            openGPS();
            times = 0;
            while (times < 30 && flag != 0x01) { 
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                times ++;
            }
            GlobalVariableApp.log_dd("open GPS time:" + times); 
			
            closeGPS();
            Log.d(TAG, "baal,Runnable close GPS");
            if (isCancel) return;
            times = 0;
            while (times < 30 && flag != 0x03) { 
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                times ++;
                }
            GlobalVariableApp.log_dd("close GPS time:" + times); 
            if (isCancel) return;
            GlobalVariableApp.log_ii(TAG, "flag = " + flag);
            GlobalVariableApp.reportSave(GlobalVariableApp.HARDWARE_GPS_TEST, flag == 0x03);

            /*FM*/ 			
            Log.d(TAG, "baal,Runnable FM check");			
            // FM has no state feedback. With a headset it starts the FM activity, waits 5 s, sends
            // the stop broadcast, waits 5 s and always saves a pass. Without a headset no FM
            // result is saved.
            if (checkHeadset()) {  
                FmStart();  
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                GlobalVariableApp.log_dd("FmStop"); 
                FmStop();  				
                if (isCancel) return;
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                GlobalVariableApp.reportSave(GlobalVariableApp.HARDWARE_FM_TEST, true);
            } 
            Log.d(TAG, "baal,Runnable FM stop");			

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCancel) return;

            // curTime is the count read before this boot's increment, so equality means the last
            // counted boot has been reached. In single-item mode the run-in then moves to its
            // report step; otherwise the next test starts. Either way this activity closes.
            if (curTime == totalTime) {
                if (GlobalVariableApp.isItemTest == 1) {
                    ((GlobalVariableApp)getApplication()).setRunInTestStep(GlobalVariableApp.TEST_TYPE_REPORT);
                    ((GlobalVariableApp)getApplication()).startRunInTest();
                } else {
                    ((GlobalVariableApp)getApplication()).startNextTest();
                }
                RebootContinuouslyActivity.this.finish();
            } else {
                GlobalVariableApp.log_dd("rebootBroadcast"); 
                // Resends the reboot broadcast once a second; the loop has no exit other than
                // isCancel.
                while (!isCancel) {
                    GlobalVariableApp.log_dd("rebootBroadcast"); 
                    rebootBroadcast();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    
	
    /**
     * Reads one device's info dump into a 2048-byte buffer and saves a result under the device's
     * key. It passes when the call returns a positive size and the text has no I2C_ERROR_DEVICE
     * marker, and fails otherwise. A device key matched by no branch leaves the size at 0 and
     * fails.
     */
    private void i2ctest(RunInFetch fetch, String device) {
        String tag = "i2ctest";
        int dataSize = 2048;
        byte[] buff = new byte[dataSize];
		
        int retSize = 0;
        boolean ret = false;
        if (device.equals(GlobalVariableApp.I2C_TP_TEST)){
            retSize = fetch.engGetTpInfo(buff, dataSize);
        } else if (device.equals(GlobalVariableApp.I2C_MAINCAMERA_TEST)) {
            retSize = fetch.engBackCameraInfo(buff, dataSize);
        } else if (device.equals(GlobalVariableApp.I2C_SUBCAMERA_TEST)) {
            retSize = fetch.engFrontCameraInfo(buff, dataSize);
        } else if (device.equals(GlobalVariableApp.I2C_GYRO_TEST)) {
            retSize = fetch.engGyroInfo(buff, dataSize);
        } else if (device.equals(GlobalVariableApp.I2C_ACCELEROMETER_TEST)) {
            retSize = fetch.engAcceleInfo(buff, dataSize);
        } else if (device.equals(GlobalVariableApp.I2C_ALPS_TEST)) {
            retSize = fetch.engAlspsInfo(buff, dataSize);
        } else if (device.equals(GlobalVariableApp.I2C_MAGNETIC_FIELD_TEST)) {
            retSize = fetch.engMagnetoInfo(buff, dataSize);
        }
        if (retSize > 0) {
            // The whole buffer is decoded, not just retSize bytes, so the unused trailing zero
            // bytes become part of the logged text.
            String info = new String(buff);
            GlobalVariableApp.log_dd(tag, device + ":" + info);
            if (info.indexOf(GlobalVariableApp.I2C_ERROR_DEVICE) != -1) {
                ret = false;
            } else {
                ret = true;
            }
        } else {
            GlobalVariableApp.log_dd(tag, device + " fail!!");
        }
        GlobalVariableApp.reportSave(device, ret);
    }
    
    /**
     * Checks the touch panel unconditionally and each other device only when the platform reports
     * it. The back camera needs one camera or more, the front camera two or more, and the
     * light/proximity chip either sensor. Gyroscope, accelerometer and magnetometer each need
     * their default sensor.
     */
    private void i2ctest() {
        RunInFetch fetch = new RunInFetch();
        SensorManager mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        
        i2ctest(fetch, GlobalVariableApp.I2C_TP_TEST);
        int cameraNum = Camera.getNumberOfCameras();
        GlobalVariableApp.log_dd(TAG, "i2ctest, cameraNum = " + cameraNum);
        if (cameraNum > 0) {
            i2ctest(fetch, GlobalVariableApp.I2C_MAINCAMERA_TEST);
        }
        if (cameraNum > 1) {
            i2ctest(fetch, GlobalVariableApp.I2C_SUBCAMERA_TEST);
        }
        if(mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            i2ctest(fetch, GlobalVariableApp.I2C_GYRO_TEST);
        }
        if(mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            i2ctest(fetch, GlobalVariableApp.I2C_ACCELEROMETER_TEST);
        }
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null ||
            mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {
            i2ctest(fetch, GlobalVariableApp.I2C_ALPS_TEST);                
        }
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            i2ctest(fetch, GlobalVariableApp.I2C_MAGNETIC_FIELD_TEST);        
        }
    }

    @Override
    protected void onDestroy() {
        // Set before anything else so the worker thread stops at its next cancel check. The thread
        // is not interrupted, so it may still finish a sleep after the activity is gone.
        isCancel = true;
        super.onDestroy();

        unregisterReceiver(hardwareStateChangeBroadcastReceiver);//解除广播注册
        // mLocationMgr stays null only when the location service was unavailable in initGPS, and
        // then no listeners were added.
        if (mLocationMgr != null) {
            mLocationMgr.removeGpsStatusListener(mGpsStatusListener);
            mLocationMgr.removeUpdates(mLocationListener);
        }
    }
	
	
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /*
     * 重启广播
     */
    private void rebootBroadcast() {
        // The extras travel with the reboot intent. Whether a reboot follows depends on the
        // platform's receivers of ACTION_REBOOT, and the worker thread keeps resending it until
        // cancelled.
        Intent intent = new Intent(Intent.ACTION_REBOOT);
        intent.putExtra("nowait", 1);
        intent.putExtra("interval", 1);
        intent.putExtra("window", 0);
        sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        // Cancels the run: the worker stops at its next check, the application stops the run-in,
        // and the screen closes.
        if (v.equals(stoprebootBackButton)) {
            isCancel = true;
            GlobalVariableApp.log_dd(TAG, "onClick cancel");
            ((GlobalVariableApp)getApplication()).stopRunInTest();
            Log.v(TAG, "isCancel = "+String.valueOf(isCancel));
            Toast.makeText(this, R.string.usr_cancel_reboot, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
	
    /**
     *定位服务
     * 
     */
    private void initGPS() {
        mLocationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (mLocationMgr != null) {
            // Location updates at 1000 ms or 10 m go to a listener that ignores them. Only the
            // status listener below changes flag and the GPS line.
            mLocationMgr.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000, 10, 
                mLocationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
						
                    }

                    @Override
                    public void onProviderDisabled(String provider) { 
						
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
						
                    }

                    @Override
                    public void onStatusChanged(String provider, int status,
                                                Bundle extras) {
                    }
                });
			
            mLocationMgr.addGpsStatusListener(
                mGpsStatusListener = new GpsStatus.Listener() {
                    @Override
                    public void onGpsStatusChanged(int event) { 
                        GlobalVariableApp.log_dd(TAG, "onGpsStatusChanged:" + event);
                        switch (event) {

                            // Only STARTED and STOPPED set bits. FIRST_FIX and SATELLITE_STATUS
                            // only refresh the text, and any other event marks the line unknown
                            // without touching flag.
                            case GpsStatus.GPS_EVENT_STARTED:
                                Log.d(TAG, "GPS_EVENT_STARTED");
                                rebootHardwareGPS.setText(getString(R.string.reboot_hardware_item_GPS)+getString(R.string.GPS_on));
                                rebootHardwareGPS.setTextColor(Color.GREEN);
                                flag = flag|0x01;
                                break; 
                            case GpsStatus.GPS_EVENT_STOPPED:
                                Log.d(TAG, "GPS_EVENT_STOPPED");
                                rebootHardwareGPS.setText(getString(R.string.reboot_hardware_item_GPS)+getString(R.string.GPS_off));
                                rebootHardwareGPS.setTextColor(Color.RED);
                                flag = flag|0x02;
                                break; 
                            case GpsStatus.GPS_EVENT_FIRST_FIX:
                                Log.d(TAG, "GPS_EVENT_FIRST_FIX");
                                // Passing null lets LocationManager allocate a new GpsStatus to
                                // fill.
                                GpsStatus gpsStatus = mLocationMgr.getGpsStatus(null);
                                if (gpsStatus != null) {
                                    Log.d(TAG, "GPS_EVENT_FIRST_FIX_TIME"+gpsStatus.getTimeToFirstFix());
                                    rebootHardwareGPS.setText(getString(R.string.reboot_hardware_item_GPS)+getString(R.string.GPS_search_satellite));
                                    rebootHardwareGPS.setTextColor(Color.GREEN);
                                }
                                break;
                            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                                rebootHardwareGPS.setText(getString(R.string.reboot_hardware_item_GPS)+getString(R.string.GPS_search_ok));
                                rebootHardwareGPS.setTextColor(Color.GREEN);
                                break; 
                            default:
                                Log.e(TAG, "onGpsStatusChanged: unknown event:" + event);
                                rebootHardwareGPS.setText(getString(R.string.reboot_hardware_item_GPS)+getString(R.string.GPS_state_unknown));
                                rebootHardwareGPS.setTextColor(Color.RED);
                                break; 
                        }
                    }
                });
        }
    }
	
    /**
     * 判断是否GPS是否开启
     * 
     * @return
     */
    private boolean isGPSopen() {
        // Reads the same secure provider setting that openGPS and closeGPS write.
        boolean isOpen = Settings.Secure.isLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER);
        return isOpen;
    } 

    /**
     * 打开GPS
     * 
     */
    private void openGPS() {
        GlobalVariableApp.log_dd(TAG, "openGPS");
        // Changing this secure setting requires the WRITE_SECURE_SETTINGS permission, which only
        // system or privileged apps can hold.
        Settings.Secure.setLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER, true);
    }

    /**
     * 关闭GPS
     * 
     */
    private void closeGPS() {
        GlobalVariableApp.log_dd(TAG, "closeGPS");
        Settings.Secure.setLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER, false);
    }
    /**
     * Reads the headset switch state from sysfs and returns true for any non-zero value. A missing
     * or unreadable file, an empty read (n of -1 makes the String constructor throw) or
     * non-numeric text all land in the catch and give false.
     */
    private boolean checkHeadset() {
        int state = 0;
        try {
            FileReader fr = new FileReader("/sys/class/switch/h2w/state");
            char[] buf = new char[1024];
            int n = fr.read(buf, 0, buf.length);
            state = Integer.valueOf(new String(buf, 0, n).trim());
            fr.close();
        } catch (Exception e) {
            Log.e(TAG, "failed to get headset state");
        }
		
        return (state != 0);
    }
	
    /**
     * Starts the FM activity by explicit package and class name with a factory extra. A missing
     * activity or a refused start is caught and only logged.
     */
    private void fmPlayStart() {
        try {
            Intent iBrcmFm = new Intent();
            iBrcmFm.setClassName("com.mediatek.FMRadio", "com.mediatek.FMRadio.FMRadioActivity");
            iBrcmFm.putExtra("EngFm", "EngFactory");
            startActivity(iBrcmFm); 
        } catch (Exception e) {
            Log.e(TAG, "failed to start fm");
        }
    }
    private void fmPlayStop() {
        try {
            // Stops FM by broadcasting an action string; nothing here confirms that a receiver
            // handled it.
            Intent i = new Intent("com.mediatek.FMRadio.FMRadioService.ACTION_SHUTDOWN_IPO");        
            sendBroadcast(i);
        } catch (Exception e) {
            Log.e(TAG, "failed to stop fm");
        }
    }
    private void FmStart() {
        GlobalVariableApp.log_dd(TAG, "FmStart");
        // Checks the headset again, so FM starts only if a headset is present at this moment too.
        if (checkHeadset()) {  
            fmPlayStart();
        } 
    }
    private void FmStop() {
        GlobalVariableApp.log_dd(TAG, "FmStop");
        fmPlayStop();
    }   
    /**
     * Consumes Home and Back so they do nothing. The run ends only after the exact volume sequence
     * Up, Down, Up, Up, Down, Down, Up: each right key advances exitkey from 0 to 6, and the final
     * Up at 6 stops the run-in and closes the screen, and onDestroy then sets isCancel. A wrong
     * volume key resets exitkey to 0 without counting as a new first press. Other keys return
     * false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        GlobalVariableApp.log_dd(TAG, "onKeyDown:" + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (exitkey == 0 || exitkey == 2 || exitkey == 3 || exitkey == 6) {
                    if (exitkey == 6) {
                        ((GlobalVariableApp)getApplication()).stopRunInTest();
                        Toast.makeText(this, R.string.usr_cancel_reboot, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        exitkey++;
                    }
                } else {
                    exitkey = 0;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (exitkey == 1 || exitkey == 4 || exitkey == 5) {
                    exitkey++;
                } else {
                    exitkey = 0;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
}
