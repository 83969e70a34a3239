/*
 * Shows live ambient-light and proximity readings and records whether each could be read. onCreate
 * switches the sensor pair on through RunInFetch, and a handler then re-runs timeRunnable every
 * 500 ms. Each pass reads light and proximity raw data into the shared mData buffer, parses the
 * leading digits and shows both values. The flag and psflag fields latch true on the first
 * successful read, and onDestroy saves them as the light and proximity results after switching the
 * sensors off and stopping the polling. Sensor listeners are registered, but their callbacks are
 * empty, so the values on screen come only from the polled raw data.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AlpsTestActivity extends Activity implements View.OnClickListener,
        SensorEventListener {
    private static final String TAG = "AlpsTestActivity";

    private TextView mLightData = null;

    private SensorManager mSensorManager = null;

    private Sensor mSensor = null;

    private Sensor psSensor = null;

    private float mLastLightLevel = 0;

    private boolean mIsFirstTime = true;

    private int mBrightness;

    private int mOldBrightness = 102;

    private int countTime = 0;

    /**
     * Pass markers: they are set false on create and only ever set true by timeRunnable, so one
     * good read during the screen's life is enough to pass.
     */
    boolean flag = false;
    boolean psflag = false;
    RunInFetch mFetch;
    /**
     * Shared by both raw-data reads; the proximity read overwrites the light bytes, so each is
     * parsed right after it is fetched.
     */
    private byte[] mData = new byte[100];
    private int mSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams mLP = this.getWindow().getAttributes();
        mLP.flags |= 0x80000000;
        this.getWindow().setAttributes(mLP);
        setContentView(R.layout.sensor_test);
        ((GlobalVariableApp) getApplication()).addDeviceTestActivity(this);

        flag = false;
        psflag = false;
        mLightData = (TextView) findViewById(R.id.sensor_data);
        mLightData.setText(R.string.environment_light_data);
        mSensorManager = (SensorManager) this
                .getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        psSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (mSensor == null) {
            String string = getString(R.string.no_sensor);
            mLightData.setText(string);
        }
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, psSensor, SensorManager.SENSOR_DELAY_UI);

        mFetch = new RunInFetch();
        // A return of 0 marks failure; it is only logged, and polling still starts, so the later
        // reads then report their own failures.
        if(0 == mFetch.engAlspsOn(mData, mSize)) {
            GlobalVariableApp.log_dd(TAG, "engAlspsOn fail");
        }
        timehandler = new Handler();
        // Clearing pending posts first ensures a single polling chain, since timeRunnable reposts
        // itself.
        timehandler.removeCallbacks(timeRunnable);
        timehandler.postDelayed(timeRunnable, 500);
        ((GlobalVariableApp)getApplication()).startTestCpuUsed();
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        GlobalVariableApp.log_dd(TAG, "onKeyDown:" + keyCode);

        // Returning true for Home and Back consumes them, and super is not called for any key, so
        // Back does not close this screen.
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            {
                ret = true;
            }break;

            default: {
                ret = false;
            }break;
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View arg0) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private Handler timehandler = null;
    private Runnable timeRunnable = new Runnable() {

        @Override
        public void run() {
            int value = 0;
            // -1 stays on screen for a sensor whose read returned 0.
            int aValue = -1;
            int pValue = -1;
            int l = mFetch.engAlsRawData(mData, mSize);
            if(0 == l) {
                GlobalVariableApp.log_dd(TAG, "engAlsRawData fail");
            } else {
                // parse the leading decimal digits of the raw data
                for(int i = 0; i < l; i++) {
                    // Example: bytes "123\n" with l = 4 give value 1, 12, 123, then the newline
                    // stops the loop, so aValue is 123; a non-digit first byte gives 0.
                    if((mData[i] <= '9') && (mData[i] >= '0')) {
                        value = value*10 + mData[i] - '0';
                    } else {
                        break;
                    }
                    GlobalVariableApp.log_dd(TAG, "engAlsRawData data[" + i + "]=" + mData[i] + ", value=" + value);
                }
                aValue = value;
                flag = true;
            }

            l = mFetch.engPsRawData(mData, mSize);
            if(0 == l) {
                GlobalVariableApp.log_dd(TAG, "engPsRawData fail");
            } else {
                // Reset, because value still holds the light reading.
                value = 0;
                for(int i = 0; i < l; i++) {
                    if((mData[i] <= '9') && (mData[i] >= '0')) {
                        value = value*10 + mData[i] - '0';
                    } else {
                        break;
                    }
                    GlobalVariableApp.log_dd(TAG, "engPsRawData data[" + i + "]=" + mData[i] + ", value=" + value);
                }
                pValue = value;
                psflag = true;
            }
            mLightData.setText("alsValue:" + aValue + "\r\n" + "psValue:" + pValue);
            timehandler.postDelayed(timeRunnable, 500);
        }
    };

    @Override
    protected void onDestroy() {
        GlobalVariableApp.log_dd(TAG, "onDestroy");
        super.onDestroy();
        // Switching off and removing callbacks comes before the results are saved, so no later
        // pass changes flag or psflag.
        if(0 == mFetch.engAlspsOff(mData, mSize)) {
            GlobalVariableApp.log_dd(TAG, "engAlspsOff fail");
        }
        if (timehandler != null) {
            timehandler.removeCallbacks(timeRunnable);
        }
        mSensorManager.unregisterListener(this);
        
        // The saved values are the latched flags, not the last readings.
        GlobalVariableApp.reportSave(GlobalVariableApp.SENSOR_LIGHT_TEST, flag);
        GlobalVariableApp.reportSave(GlobalVariableApp.SENSOR_PROXIMITY_TEST, psflag);
        ((GlobalVariableApp)getApplication()).stopTestCpuUsed();
    }

}
