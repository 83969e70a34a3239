/*
 * Shows the ambient light level from the default light sensor and records whether any reading
 * arrived. Unlike the gyroscope and magnetic screens, this one registers its listener in onCreate
 * and removes it only in onDestroy, so readings keep arriving while the activity is paused. A
 * RunInFetch instance is switched on with engAlspsOn at creation and off with engAlspsOff at
 * destruction, using the same 100-byte buffer and a size of 0. onDestroy reports flag under the
 * light test id.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class LightSensorActivity extends Activity implements View.OnClickListener,
        SensorEventListener {
    private static final String TAG = "LightSensorActivity";
    private TextView mLightData = null;

    private SensorManager mSensorManager = null;
    private Sensor mSensor = null;
    /**
     * Holds the first reading only; later events never update it, so the log line compares each
     * level with the first one.
     */
    private float mLastLightLevel = 0;
    private boolean mIsFirstTime = true;
    private int mBrightness;
    private int mOldBrightness = 102;
    private int countTime = 0;
    boolean flag=false;
    
    /**
     * Buffer passed to the RunInFetch on and off calls together with mSize, which stays 0.
     */
    private byte[] mData=new byte[100];
    private int mSize=0;
    RunInFetch mFetch;

    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= 0x80000000;
        getWindow().setAttributes(lp);
        
        setContentView(R.layout.sensor_test);
        ((GlobalVariableApp)getApplication()).addDeviceTestActivity(this);
        flag=false;
        mLightData = (TextView) findViewById(R.id.sensor_data);
        mLightData.setText(R.string.environment_light_data);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (null == mSensor) {
            String string = getString(R.string.no_sensor);
            mLightData.setText(string);
        }
        
        // Registered here rather than in onResume, so the empty onPause and onResume leave
        // sampling running.
        mSensorManager.registerListener(this,
                   mSensor,
                   SensorManager.SENSOR_DELAY_UI);
        
        mFetch = new RunInFetch();
        // A return of 0 is treated as failure and only logged, so the screen keeps running.
        int ret = mFetch.engAlspsOn(mData, mSize);
        if (ret==0) {
            GlobalVariableApp.log_dd(TAG,
                    "engAlspsOn fail");
        }
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void onSensorChanged(SensorEvent event) {
        // values[0] is the illuminance in lux.
        float lightLevel = event.values[0];
        if (mIsFirstTime) {
            mLastLightLevel = lightLevel;
            mIsFirstTime = false;
        }

        Log.d(TAG, "lightLevel is " + lightLevel + " last is "
                + mLastLightLevel);

        // Any event, even a 0 lux reading, sets flag.
        mLightData.setText(String.valueOf(lightLevel));
        flag=true;
        
        GlobalVariableApp.log_dd(TAG,
                "onSensorChanged:"+lightLevel);
    }
    public void onClick(View v) {
        
    }                 

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        GlobalVariableApp.log_dd(TAG,"onKeyDown:"+keyCode);
        switch(keyCode){
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_BACK:
            return true;
            }       
    return false;    
    }
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; a 0 result is only logged, and the listener is still removed
        // and the result reported.
        int ret = mFetch.engAlspsOff(mData, mSize);
        if (ret==0) {
            GlobalVariableApp.log_dd(TAG,
                    "engAlspsOff fail");
        }
        mSensorManager.unregisterListener(this);
        GlobalVariableApp.reportSave(GlobalVariableApp.SENSOR_LIGHT_TEST,flag);
    }
}
