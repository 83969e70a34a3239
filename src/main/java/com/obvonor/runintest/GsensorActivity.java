/*
 * Checks the accelerometer by two routes and passes if either one produces data. The sensor
 * listener shows the raw x, y, z of each event, plus tilt angles in degrees computed from every
 * three samples. A handler also polls a native raw-data call every 500 ms and parses its reply.
 * Both routes set flag, which onDestroy saves as the accelerometer test result.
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

public class GsensorActivity extends Activity implements View.OnClickListener, SensorEventListener {
    private static final String TAG = "GsensorActivity";
    private TextView sensorText = null;
    private SensorManager mSensorManager = null;
    private Sensor mSensor = null;
    private String string = null;
    /**
     * Next slot in the three-sample buffers below; reset to 0 after each average.
     */
    int index=0;
    float[] roll=new float[3];
    float[] pitch=new float[3];
    float[] azimuth=new float[3];
    float SensorValuesRoll,SensorValuesPitch,SensorValuesAzimuth;
    int x_degree,y_degree;
    /**
     * Not pi itself but 180, used both to turn radians into degrees and as the half-turn offset
     * added to the angles.
     */
    static final int pi=180;
    RunInFetch mFetch;
    boolean flag=false;
    private byte[] mData = new byte[100];
    private int mSize = 0;
    
    private Handler timehandler = null;
    private Runnable timeRunnable = new Runnable() {     
        public void run() {
            // A return of 0 means failure; any other value, even a negative one, sets flag and is
            // used as the number of bytes to parse.
            int ret = mFetch.engGsensorRawData(mData, mSize);
            if(ret == 0) {
                GlobalVariableApp.log_dd(TAG, "engGsensorRawData fail");
                
            } else {
                flag = true;
                int bindex = 0;
                int[] idata = new int[3];
                // Parse space-separated digits, skipping 'f'
                for(int i=0;i<ret;i++) {
                    GlobalVariableApp.log_dd(TAG, "engGsensorRawData size = "+ ret + ", mdata["+i+"]="+(int)mData[i]);
                    if(mData[i] == 0x20) {
                        bindex++;
                        if(bindex >= 3)
                            break;
                        continue;
                    }
                    if(mData[i] == 0x66) {
                        continue;
                    }
                    
                    // Each digit is appended in base ten, e.g. the bytes "12 f5 7" give 12, 5 and
                    // 7. A third space stops parsing, and any other non-digit byte is folded in as
                    // its offset from '0'. idata is local, so only flag and the log keep anything
                    // from this parse.
                    idata[bindex] = idata[bindex]*10 + (mData[i] - 0x30);
                    GlobalVariableApp.log_dd(TAG, "engGsensorRawData idata["+bindex+"]="+idata[bindex]);
                }
            }
            // Reposted on every tick, success or not, until onDestroy removes it.
            timehandler.postDelayed(this, 500);
        }
     };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.sensor_test);

        WindowManager.LayoutParams lp = getWindow().getAttributes(); 
        lp.flags =  lp.flags | 0x80000000; 
        getWindow().setAttributes(lp); 
        flag = false;
        ((GlobalVariableApp)getApplication()).addDeviceTestActivity(this);
        sensorText = (TextView) findViewById(R.id.sensor_data);
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (mSensor == null) {
            string  = getString(R.string.no_sensor);
        } else {
            string =  "x: 0\n\ny: 0\n\nz: 0";
        }
        sensorText.setText(string);
        mFetch = new RunInFetch();

        // A failed call is only logged, and the test carries on.
        int ret = mFetch.engAlspsOn(mData, mSize);
        if(ret == 0) {
            GlobalVariableApp.log_dd(TAG, "engAlspsOn fail");
        }
        
        timehandler = new Handler();
        timehandler.removeCallbacks(timeRunnable);
        timehandler.postDelayed(timeRunnable, 500);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The listener is registered only between onResume and onPause.
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        roll[index]=event.values[SensorManager.DATA_X];
        pitch[index]=event.values[SensorManager.DATA_Y];
        azimuth[index]=event.values[SensorManager.DATA_Z];
        index=index+1;
        // Every third event averages the buffered samples and recomputes both angles; in between,
        // the previous angles are shown.
        if(index>=3) {
            SensorValuesRoll=AverageSensorValues(roll,index);
            SensorValuesPitch=AverageSensorValues(pitch,index);
            SensorValuesAzimuth=AverageSensorValues(azimuth,index);
            index=0;
            int sign;
            // The sign follows the z average, so a negative z flips the sign of both asin
            // arguments.
            if(SensorValuesAzimuth>=0) {
                sign=1;
            } else  {
                sign=-1;
            }

            // Readings beyond 9.81 are clamped to ±9.81 so the asin argument stays within [-1, 1],
            // and the angle becomes ±90.
            if (Math.abs(SensorValuesRoll)>9.81){
                SensorValuesRoll=(float)(SensorValuesRoll/Math.abs(SensorValuesRoll)*9.81);
                x_degree=SensorValuesRoll*sign>0?90:-90;
            }else{
                // E.g. roll 4.905 with sign 1 gives asin(0.5) = π/6, and π/6 / π * 180 = 30
                // degrees.
                x_degree=(int)(Math.asin(SensorValuesRoll/(sign*9.81))/ Math.PI *pi);
            }

            if (Math.abs(SensorValuesPitch)>9.81){
                SensorValuesPitch=(float)(SensorValuesPitch/Math.abs(SensorValuesPitch)*9.81);
                y_degree=SensorValuesPitch*sign>0?90:-90;
            }else{
                y_degree=(int)(Math.asin(SensorValuesPitch/(sign*9.81))/ Math.PI *pi);
            }

            // Both offsets can apply: roll -4.905 with sign 1 gives -30, then +180 here and +180
            // below, ending at 330. The x check uses a 0.00001 tolerance, while the y check uses
            // 0.
            if (SensorValuesRoll/(sign*9.81)<=0.00001) {
                x_degree += pi;
            }

            if (SensorValuesRoll<0) {
                x_degree += pi;
            }

            if (SensorValuesPitch/(sign*9.81)<=0){
                y_degree += pi;
            }

            if (SensorValuesPitch<0){
                y_degree += pi;
            }
        }
        
        // Any event sets flag, whether or not a new average was taken.
        flag = true;
        // The raw values come from this event, while the angles come from the last completed
        // three-sample average.
        string =  "x: " + event.values[0] + "\n"
                + "y: " + event.values[1] + "\n"
                + "z: " + event.values[2] + "\n"
                + "\n"
                + "Pitch: "+x_degree+"  o"
                + "\n"
                + "Roll: "+y_degree+"  o";
        
        sensorText.setText(string);
    }
    
    /**
     * Sums the first index entries and divides by num; the only callers pass num as index when it
     * is 3.
     */
    float AverageSensorValues(float[] SensorValues, int num)
    {
        float value=0;
        for(int i=0;i<index;i++){
            value+=SensorValues[i];
            }
            value=value/num;
        return value;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        GlobalVariableApp.log_dd(TAG,"onKeyDown:"+keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:   
                return true;      
            case KeyEvent.KEYCODE_BACK:      
                return true;  
        }
        return false; 
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();  
        if(timehandler != null) {
            timehandler.removeCallbacks(timeRunnable);  
        }
        // The test passes if at least one sensor event or one nonzero native read happened while
        // the screen was open.
        GlobalVariableApp.reportSave(GlobalVariableApp.SENSOR_ACCELEROMETER_TEST, flag);    
    }
}
