/*
 * Shows live gyroscope readings in one text view and records whether any reading arrived. onCreate
 * picks the default gyroscope and shows either a no-sensor message or zeroed axes. The listener is
 * attached in onResume and detached in onPause, so updates flow only while the activity is in the
 * foreground. Each event refreshes the text and sets flag, and onDestroy hands flag to
 * GlobalVariableApp.reportSave under the gyro test id.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class Gyro_Activity extends Activity implements View.OnClickListener, SensorEventListener
{
    private static final String TAG = "Gyro_Activity";
    private TextView sensor_data = null;
    
    private SensorManager mSensorManager = null;
    private Sensor mSensor = null;
    private String string = null;
    /**
     * Starts false and turns true on the first sensor event; its final value is what onDestroy
     * reports.
     */
    private boolean flag=false;
    /**
     * roll and pitch are running sums of the raw x and y values, one term per event. They are
     * never reset, so two events with x = 0.1 and 0.2 give roll 0.3.
     */
    float roll;
    float pitch;
    /**
     * Counts events 1, 2, then wraps to 0 on the third, so it only ever holds 0 to 2.
     */
    int index;
    protected void onCreate(Bundle savedInstanceState)
    {
                
        super.onCreate(savedInstanceState);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ((GlobalVariableApp)getApplication()).addDeviceTestActivity(this);
        
        // The window flags are read, one extra bit is OR-ed in and the result is written back, so
        // flags already set on the window are kept.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= 0x80000000;
        getWindow().setAttributes(lp);
        
        flag=false;
        setContentView(R.layout.sensor_test);
        sensor_data = (TextView) findViewById(R.id.sensor_data);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // A device without a gyroscope yields null here, and the text then shows the no-sensor
        // string instead of zeroed axes.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (null == mSensor) {
            string = getString(R.string.no_sensor);
        } else {
            string =  "x: 0" + "\n" +"\n"+ "y: 0" + "\n" +"\n"+ "z: 0";
        }
        
        sensor_data.setText(string);
    }

    protected void onPause()
    {               
        super.onPause();
        // Paired with the registration in onResume so the sensor is not sampled while the activity
        // is hidden.
        mSensorManager.unregisterListener(this);
    }

    protected void onResume()
    {       
        super.onResume();      
        mSensorManager.registerListener(this,
                mSensor,
                SensorManager.SENSOR_DELAY_UI);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    /**
     * values[0..2] are the x, y and z rates; only x and y feed the running sums, while z is shown
     * but never accumulated.
     */
    public void onSensorChanged(SensorEvent event)
    {

        roll+=event.values[0];
        pitch+=event.values[1];
        index++;
        string = "x: " + event.values[0] + "\n" + "y: " + event.values[1]
                        + "\n" + "z: " +  event.values[2] +  "\n" + "Roll: " +  roll + "\n" + "Patch: " +  pitch ;
        // Any single event is enough to mark the test as having received data.
        flag=true;
        if(index>=3){
            index=0;
        }
        GlobalVariableApp.log_dd(TAG,"onSensorChanged:"+string);
         sensor_data.setText(string);
        
    }
    public void onClick(View v)
    {
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        GlobalVariableApp.log_dd(TAG,"onKeyDown:"+keyCode);
        // Home and Back are consumed by returning true, so the tester cannot leave the screen with
        // them; every other key falls through to false.
        switch(keyCode){
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_BACK:
            return true;
            }       
    return false;    
    }
    protected void onDestroy()
    {      
        super.onDestroy();
        // Runs after super.onDestroy and reports whether any event arrived during the activity's
        // life.
        GlobalVariableApp.reportSave(GlobalVariableApp.SENSOR_GYRO_TEST,flag);
    }    
    
}
