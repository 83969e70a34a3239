/*
 * Repeats an eMMC test that lives in another app's activity, 50 times or once in quick-test mode,
 * then hands over to the report or the next run-in test. A worker thread launches one external run
 * at a time, gated by isStartTest, and polls every 100 ms. onActivityResult logs the returned
 * text, saves the result, clears the gate and advances the counter, which lets the worker launch
 * the next run. A result with no data cancels the whole run-in; the worker sees this on its next
 * poll and closes the screen.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class EMMCTestActivity extends Activity {
    private static final String TAG = "EMMCTestActivity";
    private TextView mEMMC_Data = null;
    /**
     * Counts finished external runs; only onActivityResult increments it, while the worker and the
     * status text read it.
     */
    private int curEMMCTestTime = 0;
    private String emmcFileName;
    private Handler timehandler = null;
    private static final String EMMC_FOLDER     = "runintest";
    private static final String EMMC_FILE = "emmc.txt";
    private static final int EMMC_TEST_TIMES = 50;//EMMC test 50 times
    private static final int QUICKTEST_EMMC_TEST_TIMES = 1;
    private static final int EMMCTEST_REQUEST = 100112233;
    /**
     * True while an external run is outstanding; static, so every instance of this activity shares
     * it.
     */
    private static boolean isStartTest = false;

    /**
     * Refreshes the status text every 100 ms until onDestroy removes the callback; the value after
     * the colon is always 0.
     */
    private Runnable timeRunnable = new Runnable() {     
        public void run() {
            if(mEMMC_Data != null){
                    mEMMC_Data.setText("EMMC Test start..."+curEMMCTestTime+":"+0);
            }
            timehandler.postDelayed(this, 100);
        }
     };  

     Runnable emmcTest = new Runnable() {
        public void run() {
            startTest();
        }
        
        void startTest() {
            curEMMCTestTime = 0;
            int maxtimes = 0;
            if(GlobalVariableApp.mIsQuickTest) {
                maxtimes = QUICKTEST_EMMC_TEST_TIMES;
            } else {
                maxtimes = EMMC_TEST_TIMES;
            }
            // The loop ends only when results have raised the counter to maxtimes or a cancel is
            // seen, e.g. after 50 results in a normal run.
            while(curEMMCTestTime < maxtimes) {
                if(!isStartTest) {
                    isStartTest = true;
                    startEmmcTest();
                } 
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(GlobalVariableApp.isCancelTest) {
                    finish();
                    return;
                }
            }
            // Single-item and quick tests go straight to the report step; a full run moves on to
            // the next test in sequence.
            if((GlobalVariableApp.isItemTest == 1) ||
                (GlobalVariableApp.mIsQuickTest)) {
                ((GlobalVariableApp)getApplication()).setRunInTestStep(GlobalVariableApp.TEST_TYPE_REPORT);
                ((GlobalVariableApp)getApplication()).startRunInTest();
            } else {
                ((GlobalVariableApp)getApplication()).startNextTest();
            }
            finish();
        }
     };
    
     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.emmc);
         mEMMC_Data = (TextView)findViewById(R.id.emmc_data);
         
         mEMMC_Data.setText("EMMC Test start..."+curEMMCTestTime+":"+0);
    
         getWindow().setFlags(
                 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); 
    
         WindowManager.LayoutParams lp = getWindow().getAttributes(); 
         lp.flags =  lp.flags | 0x80000000;
         getWindow().setAttributes(lp); 
         Thread emmcThread = new Thread(emmcTest);
         emmcThread.start();
         timehandler = new Handler();   
         timehandler.removeCallbacks(timeRunnable);   
         timehandler.postDelayed(timeRunnable, 100);   
     }
     
     private void startEmmcTest() {
         Log.d(TAG,"startEmmcTest start");
         Intent iflashtest = new Intent();
         iflashtest.setClassName("com.stability.camerastability", "com.stability.camerastability.EMMCTestExtActivity");
         // The external activity receives the zero-based index of this run.
         iflashtest.putExtra("emmc current time", curEMMCTestTime);
         startActivityForResult(iflashtest, EMMCTEST_REQUEST);
     }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, reqcode="+requestCode+", resultCode="+resultCode);

        switch(requestCode) {
 
            case EMMCTEST_REQUEST:
                // A result without data is treated as a user cancel of the whole run-in.
                if(data != null) {
                    String logString = data.getStringExtra("ret_logstring");
                    GlobalVariableApp.log_dd(logString);
                } else {
                    ((GlobalVariableApp)getApplication()).stopRunInTest();
                    GlobalVariableApp.isCancelTest = true;
                    Toast.makeText(EMMCTestActivity.this, R.string.usr_cancel_reboot, Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "data is null");
                }
                // Every result is saved, cancels included, and counts as a pass only for
                // RESULT_OK.
                GlobalVariableApp.reportSave(GlobalVariableApp.EMMC_TEST, resultCode == RESULT_OK);
                // Clearing the gate before advancing lets the worker launch the next run on its
                // next 100 ms poll.
                isStartTest = false;
                curEMMCTestTime ++;
                break;
            default:
                break;  
        }
        super.onActivityResult(requestCode, resultCode, data);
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
    }
}
