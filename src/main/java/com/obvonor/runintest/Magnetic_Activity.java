/*
 * Checks the magnetometer in two ways: it shows framework magnetic-field events on screen and
 * polls raw data through RunInFetch every 500 ms. flag turns true when either path yields data,
 * and onDestroy reports it under the magnetic-field test id. The raw path is switched on with
 * engMagOn in onCreate, polled by timeRunnable on a Handler created on the main thread, and
 * switched off with engMagOff in onDestroy, which also removes the pending poll. The sensor
 * listener follows onResume and onPause.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class Magnetic_Activity extends Activity implements View.OnClickListener ,SensorEventListener
{
	private static final String TAG = "Magnetic_Activity";
	private TextView magnetic_data = null;
	private SensorManager magnetic_Manager = null;
	private Sensor magnetic = null;
	boolean flag=false;
	private String string;
	private byte[] mData=new byte[100];
    private int mSize=0;
    RunInFetch mFetch;
    private Handler timehandler = null;
    // Polls the raw magnetometer data every 500 ms.
    private Runnable timeRunnable = new Runnable(){

        @Override
        public void run() {
            
            // The return value is taken as the number of bytes placed in mData, and fewer than 5
            // counts as a failed read.
            int size = mFetch.engGetMagRawData(mData, mSize);
            if (size<5) {
                GlobalVariableApp.log_dd(TAG,
                        "engGetMagRawData fail");
            }
            else
            {
                for(int j=0;j<size;j++)
                    GlobalVariableApp.log_dd(TAG,
                            "engGetMagRawData data["+j+"]="+mData[j]);
                // A poll returning at least 5 raw bytes is enough to mark the test as having
                // received data.
                flag=true;
            }

            // Re-posts itself after every run, success or failure, so polling continues until
            // onDestroy removes it.
            timehandler.postDelayed(this,500);
        }
        
    };

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_test);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= 0x80000000;
        getWindow().setAttributes(lp);
        ((GlobalVariableApp)getApplication()).addDeviceTestActivity(this);
		flag=false;
		magnetic_data = (TextView) findViewById(R.id.sensor_data);
		magnetic_Manager = (SensorManager) getSystemService(SENSOR_SERVICE);
		magnetic = magnetic_Manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (null == magnetic) 
		{
			string = getString(R.string.no_sensor);
		}
		else
		{
			string =  "x: 0" + "\n" + "\n" + "y: 0" + "\n" + "\n" + "z: 0";
		}
		magnetic_data.setText(string);
		mFetch = new RunInFetch();
        // A return of 0 is only logged, and polling starts anyway.
        int ret = mFetch.engMagOn(mData, mSize);
        if (ret==0) {
            GlobalVariableApp.log_dd(TAG,
                    "engMagOn fail");
        }

        timehandler = new Handler();
        // Removing first means only one poll is queued before the first one is posted 500 ms
        // later.
        timehandler.removeCallbacks(timeRunnable);
        timehandler.postDelayed(timeRunnable,500);
	}

	protected void onPause()
	{
		super.onPause();
		magnetic_Manager.unregisterListener(this);
	}
	
	protected void onResume()
	{
		super.onResume();
		// Uses the normal delay, slower than the UI delay used by the gyroscope and light screens.
		magnetic_Manager.registerListener(this,magnetic,SensorManager.SENSOR_DELAY_NORMAL);
		
	}
	

    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    public void onSensorChanged(SensorEvent event)
    {

         // Shows x, y and z with a blank line between axes, the same layout as the zeroed text set
         // in onCreate.
         string =  "x: " + event.values[0] + "\n" + "\n" + "y: " + event.values[1]
                        + "\n" + "\n" + "z: " +  event.values[2] ;
         flag=true;
         GlobalVariableApp.log_dd(TAG,"onSensorChanged:"+string);
         magnetic_data.setText(string);
        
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
	public void onClick(View v)
	{
		
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		 int ret = mFetch.engMagOff(mData, mSize);
	        if (ret==0) {
	            GlobalVariableApp.log_dd(TAG,
	                    "engMagOff fail");
	        }
	        if (timehandler!=null){
	            // Without this the runnable would keep re-posting itself after the activity is
	            // gone.
	            timehandler.removeCallbacks(timeRunnable);
	        }
		GlobalVariableApp.reportSave(GlobalVariableApp.SENSOR_MAGNETIC_FIELD_TEST,flag);
	}
}
