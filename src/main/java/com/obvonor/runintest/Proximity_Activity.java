/*
 * Runs a proximity-sensor check: it shows each reading from the default proximity sensor on screen
 * and records a pass if at least one reading arrived. onCreate keeps the screen on, registers the
 * activity with the application, looks up the sensor and calls RunInFetch.engAlspsOn. onResume and
 * onPause attach and detach the sensor listener. onDestroy calls engAlspsOff and saves the result
 * under SENSOR_PROXIMITY_TEST. onKeyDown consumes Home and Back key events.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class Proximity_Activity extends Activity implements View.OnClickListener,
	SensorEventListener {

    private final static float DISTANCE_PROXIMITY = 0.5f;  
    private TextView mDistanceTv = null;
    private SensorManager mSensorManager = null;
    private Sensor mSensor = null;

    /**
     * Scratch buffer and length passed to the native on and off calls; mSize stays 0 throughout
     * this class.
     */
    private byte[] mData = new byte[100];
    private int mSize = 0;
    private static final String TAG = "Proximity_Activity";
    /**
     * Set by any sensor event and saved as the test result in onDestroy, so false means no reading
     * was seen.
     */
    boolean flag = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
		                 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    WindowManager.LayoutParams lp = getWindow().getAttributes();     
	    lp.flags |= 0x80000000; 
	    getWindow().setAttributes(lp);

	// Cleared on each creation, so a recreated activity passes only after it sees a fresh reading.
	flag = false;
	setContentView(R.layout.sensor_test);
	((GlobalVariableApp) getApplication()).addDeviceTestActivity(this);
	mDistanceTv = (TextView) this.findViewById(R.id.sensor_data);
	mSensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
	mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	if (mSensor == null) {
	    // no proximity sensor on this device
	    String noSensor = this.getString(R.string.no_sensor);
	    mDistanceTv.setText(noSensor);
	}

	mFetch = new RunInFetch();
	// A return of 0 is treated as failure but only logged; the test goes on and can still pass
	// from sensor events.
	if(mFetch.engAlspsOn(mData,mSize) == 0) { 
	    GlobalVariableApp.log_dd(TAG, "engAlspsOn fail");
	}

    }



    @Override
    protected void onPause() {
	super.onPause();
	mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
	super.onResume();
	// Registered here and removed in onPause, so the sensor is sampled only while the activity is
	// in the foreground; SENSOR_DELAY_UI gives a rate suited to screen updates.
	mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	// 方法未使用  
    }

    @Override
    public void onSensorChanged(SensorEvent event) {  
        float distance = event.values[0];  
        Log.d(TAG, "distance is " + distance);  
        // Any event marks the test as passed whatever the distance, which is read from
        // event.values[0].
        flag = true;
        GlobalVariableApp.log_dd(TAG, "onSensorChanged:" + distance);
        mDistanceTv.setText(String.valueOf(distance));
    }  
    
    
    RunInFetch mFetch;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	GlobalVariableApp.log_dd(TAG, "onKeyDown:" + keyCode);
	boolean ret = false;
	switch (keyCode) {
	    case KeyEvent.KEYCODE_HOME:
	    case KeyEvent.KEYCODE_BACK:
		// Returning true consumes the key, so Back does not finish the activity; every other key
		// returns false and gets default handling.
		ret = true;
		break;
	}
	return ret;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// A return of 0 is only logged; the result is still saved below.
	if(mFetch.engAlspsOff(mData,mSize) == 0) {
	    GlobalVariableApp.log_dd(TAG, "engAlspsOff fail");
	}
        // Runs on every destroy, including one caused by a configuration change, and saves whether
        // any reading arrived.
        GlobalVariableApp.reportSave(GlobalVariableApp.SENSOR_PROXIMITY_TEST, flag);
    }

    
}
