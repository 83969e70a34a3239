/*
 * Displays live orientation sensor readings as a device test and records whether any reading
 * arrived. onCreate registers the activity with the application and shows either a no-sensor
 * message or zeroed axes. The listener is attached in onResume and detached in onPause, so values
 * only update while the screen is in front. onSensorChanged rewrites the text and sets flag, and
 * onDestroy reports flag as the result for SENSOR_ORIENTATION_TEST.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class orientation_Activity extends Activity implements View.OnClickListener,
		SensorEventListener {
	private static final String TAG = "orientation_Activity";
	private TextView orientation_data = null;
	private SensorManager orientation_Manager = null;
	private Sensor orientation = null;
	private String string;
	/**
	 * Pass flag: false until the first sensor event, then it stays true for the rest of this
	 * activity's life.
	 */
	boolean flag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_test);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.flags |= 0x80000000;
		getWindow().setAttributes(lp);
		// register this activity with the application's device test list
		((GlobalVariableApp) getApplication()).addDeviceTestActivity(this);
		flag = false;

		orientation_data = (TextView) findViewById(R.id.sensor_data);
		orientation_Manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		orientation = orientation_Manager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (orientation == null) {
			string = getString(R.string.no_sensor);
		} else {
			string = "x: 0\n" + "\ny: 0\n" + "\nz: 0";
		}
		orientation_data.setText(string);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering while paused stops sensor callbacks until onResume registers again.
		orientation_Manager.unregisterListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		orientation_Manager.registerListener(this, orientation,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalVariableApp.reportSave(GlobalVariableApp.SENSOR_ORIENTATION_TEST, flag);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		string = "Azimuth: " + event.values[0]
				+ "\n(0=N,90=E,180=S,270=W)\n" + "\nPitch: "
				+ event.values[1] + "\n" + "\nRoll: " + event.values[2];
		orientation_data.setText(string);
		// One event is enough to pass; the values themselves are not checked.
		flag = true;
		GlobalVariableApp.log_dd(TAG, "onSensorChanged:" + string);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		GlobalVariableApp.log_dd(TAG, "onKeyDown:" + keyCode);
		switch (keyCode) {
		// Back and Home are swallowed so the tester cannot leave; Menu and any other key return
		// false so the system handles them normally.
		case KeyEvent.KEYCODE_BACK:
			return true;
		case KeyEvent.KEYCODE_HOME:
			return true;
		case KeyEvent.KEYCODE_MENU:
			return false;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
	}
}
