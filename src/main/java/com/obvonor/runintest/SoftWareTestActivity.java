/*
 * Runs one pass of the software test and, until the stored count is reached, keeps sending reboot
 * broadcasts so that the next pass runs on a later launch. Each time the activity is created,
 * initUI reads and advances the stored software_test_cur_time counter. onCreate starts a worker
 * thread only for the software test type. The worker starts the test through GlobalVariableApp,
 * polls each second until it ends or is cancelled, then either moves on or starts rebooting.
 * isCancel, set by onDestroy or the stop button, tells the worker to exit.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class SoftWareTestActivity extends Activity implements View.OnClickListener{
	private Button stoprebootBackButton;
	private static final String TAG="SoftWareTestActivity";
	private boolean isCancel = false;
	private TextView rebootSoftwareText;
	private WifiManager wifimanager;
	/**
	 * Static values written by initUI on the UI thread and read by the worker thread.
	 */
	private static int totalTime=0,curTime=0;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.software_test);
		Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // platform-specific window flag
        winParams.flags |= 0x80000000;
        win.setAttributes(winParams); 
		
		initUI();
		SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
		int testType = mPrefs.getInt("test_type", GlobalVariableApp.TEST_TYPE_NONE);
		// The test thread starts only when the stored test is the software test.
		if(testType==GlobalVariableApp.TEST_TYPE_SOFTWARE){
			Thread checkThread = new Thread(runnable);
			checkThread.start();
		}
	}

	Runnable runnable = new Runnable() {
		public void run() {
        	Log.d(TAG,"Runnable , curTime = " + curTime + ", totalTime = " + totalTime);
        	try {
				// Waits one second before starting the software test.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            ((GlobalVariableApp)getApplication()).initSoftwareTest();
            ((GlobalVariableApp)getApplication()).startSoftwareTest();
           
			// Each second the worker checks whether the test has ended. A local cancel returns at
			// once, and a global cancel finishes the screen first.
			while(!((GlobalVariableApp)getApplication()).isEndSoftWareTest()){
				try {
		            Thread.sleep(1000);
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		        }
				if(isCancel){
					return;
				} else if(GlobalVariableApp.isCancelTest) {
					finish();
					return;
				}
			}
			// curTime is the value read before initUI increments it. With 3 stored as the total
			// and 1 as the start, launch 1 reads 1, launch 2 reads 2, and launch 3 reads 3, which
			// matches, so three passes run before moving on.
			if(curTime==totalTime){
				// Item tests jump straight to the report step, while a full run passes control to
				// the next test in the sequence.
				if(GlobalVariableApp.isItemTest == 1) {
					((GlobalVariableApp)getApplication()).setRunInTestStep(GlobalVariableApp.TEST_TYPE_REPORT);
					((GlobalVariableApp)getApplication()).startRunInTest();
				} else {
					((GlobalVariableApp)getApplication()).startNextTest();
				}
				finish();
			}else{
            	// The reboot broadcast is repeated every second until cancelled, so a broadcast
            	// that does not reboot the device is sent again.
            	while(!isCancel){
		            GlobalVariableApp.log_dd("rebootBroadcast");
            		try {
		                Thread.sleep(1000);
		            } catch (InterruptedException e) {
		                e.printStackTrace();
		            }
		    		rebootBroadcast();
            	}
            }
	    }
	};
	@Override
    protected void onResume() {
		Log.d(TAG, "lzq,onResume 11");
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        
        // Registered in onResume and unregistered in onPause, so each registration is paired with
        // one removal.
        registerReceiver(softwareStateChangeBroadcastReceiver, intentFilter);
        Log.d(TAG, "lzq,onResume 22");
    }
    protected void onDestroy() {
    	isCancel = true;
    	super.onDestroy();	
    }
    protected void onPause() {
    	super.onPause();	
    	unregisterReceiver(softwareStateChangeBroadcastReceiver);	
    }
    /**
     * Receives Wi-Fi and Bluetooth state changes but only logs them.
     */
    private BroadcastReceiver softwareStateChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "onReceive");
        }

    };

    private void initUI() {
    	SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = mPrefs.edit();
        String pstr="";
        
    	stoprebootBackButton=(Button) findViewById(R.id.stopSoftwareTestButton);
    	stoprebootBackButton.setOnClickListener(this);
    	stoprebootBackButton.setText(R.string.stop_reboot_and_back);
    	stoprebootBackButton.setVisibility(View.GONE);
    	
    	curTime 	= mPrefs.getInt("software_test_cur_time", 0);
        totalTime 	= mPrefs.getInt("software_test_times", 0);
        // The counter is advanced only while it is below the total, so the stored value never goes
        // past the total.
        if(curTime<totalTime){
        	ed.putInt("software_test_cur_time", curTime+1);
            ed.commit();
        }
    	pstr = this.getString(R.string.repeat_test_times) + curTime
    				+ " / " + this.getString(R.string.repeat_total_times) + totalTime;
    	rebootSoftwareText=(TextView) findViewById(R.id.softWareTestTimeTextView);
    	rebootSoftwareText.setText(pstr);
    	
    }
    private void rebootBroadcast(){
    	Log.d(TAG, "rebootBroadcast start....");
		Intent intent = new Intent(Intent.ACTION_REBOOT);
		intent.putExtra("nowait", 1);
		intent.putExtra("interval", 1);
		intent.putExtra("window", 0);
		sendBroadcast(intent);
    }

	/**
	 * The stop button cancels the worker, stops the run-in test through GlobalVariableApp and
	 * closes the screen.
	 */
	public void onClick(View v) {
		if(v.equals(this.stoprebootBackButton)){
			isCancel=true;
			((GlobalVariableApp)getApplication()).stopRunInTest();
			Log.v(TAG, "isCancel = " + String.valueOf(isCancel));
			Toast.makeText(this,R.string.usr_cancel_reboot, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	/**
	 * Home and Back are consumed so that neither leaves the screen while the test runs; other keys
	 * return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		GlobalVariableApp.log_dd(TAG, "onKeyDown:" + keyCode);
		switch(keyCode){
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			return true;
		default:
			return false;
		}
	}
}
