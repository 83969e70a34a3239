/*
 * Runs the device test from a worker thread while keeping the screen on and swallowing Back. The
 * thread waits a second, initialises the test and starts it through the application object, then
 * starts it again every 30 seconds until the application reports it finished. It then picks the
 * next software test step from the step extra read in onCreate, starts the software test and
 * closes this screen.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class DeviceTestActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "DeviceTestActivity";
    /**
     * Static, so the value read from the launching intent is shared with the worker thread and
     * with any other instance.
     */
    public static int step = 0;
    
    Thread deviceTestThread = null;
    Runnable runnable  = new Runnable() {
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            GlobalVariableApp.initDeviceTest();
            ((GlobalVariableApp)getApplication()).startDeviceTestTest();
            //check the result
            while(true) {
                // Polls with a 30 s period: each time the test is not yet finished it is started
                // again, and the loop has no other exit.
                if(!(GlobalVariableApp.isEndDeviceTest())) {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ((GlobalVariableApp)getApplication()).startDeviceTestTest();
                } else {
                    break;
                }                
            }
                // After the device step comes the video step; any other step value, including the
                // default 0, leads to SLEEP6.
                if(step == GlobalVariableApp.TEST_SOFTWARE_DEVICE) {
                   ((GlobalVariableApp)getApplication()).setSoftwareTestStep(GlobalVariableApp.TEST_SOFTWARE_VIDIO);
                } else {
                   ((GlobalVariableApp)getApplication()).setSoftwareTestStep(GlobalVariableApp.TEST_SOFTWARE_SLEEP6);
                }
                ((GlobalVariableApp)getApplication()).startSoftwareTest();
                finish();
          
        }
        
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devicetest);
        
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); 

        WindowManager.LayoutParams lp = getWindow().getAttributes(); 
        lp.flags =  lp.flags | 0x80000000;
        getWindow().setAttributes(lp);
        deviceTestThread = new Thread(runnable);
        deviceTestThread.start();
        // This is assigned after the worker starts; the worker reads step only after its 1 s wait
        // and the polling loop.
        step = this.getIntent().getIntExtra(GlobalVariableApp.SOFTWARE_TEST_STEP, 0);		
        
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        GlobalVariableApp.log_dd(TAG,"onKeyDown:"+keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:   
                return true;      
            // Back is consumed so the user cannot leave mid-test; all other keys return false
            // without calling super.
            case KeyEvent.KEYCODE_BACK:      
                return true; 
        }
        return false; 
    }


}
