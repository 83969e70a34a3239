/*
 * Shows the run-in test setup screen and starts a run-in session, either from a button press or
 * automatically. On creation it starts PreTestChargeServices, reads the MMI pass flag through
 * readTestFlag and reads the launch mode extra. In DEFAULT_MODE or QUICKTEST_DEFAULT_MODE it hides
 * the manual controls, and a background thread polls once a second until a charger is plugged in
 * and the MMI test has passed, then sets up the parameters and starts the test. On the manual
 * path, onClick checks the repeat counts and writes the session settings to the "runintest_pref"
 * preferences before asking GlobalVariableApp to initialize and start. The shared isEnd flag stops
 * the polling loop.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class RunInTestActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "RunInTestActivity";
    private Button startButton;
    private Button reportButton;
    private Button rebootTestButton;
    private Button softTestButton;
    private Button cameraTestButton;
    private Button EMMCTestButton;
    private Button DDRTestButton;
    private TextView waitcharge;
    private EditText hwtest_repeat;
    private EditText softtest_repeat;
    /**
     * Set by the polling thread after it starts a test and by onDestroy; either one ends
     * waitrunnable's loop.
     */
    private boolean isEnd = false;
    private int mode = 0;//101:quicktest
    /**
     * Filled once by readTestFlag in onCreate and never re-read; it gates both the automatic start
     * and every test button in onClick.
     */
    private boolean isMMITestSuccess = false;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        
        startButton = (Button) findViewById(R.id.StartRunInTestButton);
        startButton.setOnClickListener(this);
        startButton.setText(R.string.start_run_in_test);
        waitcharge = (TextView) findViewById(R.id.waitcharge);
        
        reportButton = (Button) findViewById(R.id.TestReportButton);
        reportButton.setOnClickListener(this);
        
        rebootTestButton = (Button) findViewById(R.id.rebootTestButton);
        rebootTestButton.setOnClickListener(this);
        softTestButton = (Button) findViewById(R.id.softTestButton);
        softTestButton.setOnClickListener(this);
        
        cameraTestButton = (Button) findViewById(R.id.cameraTestButton);
        cameraTestButton.setOnClickListener(this);
        
        EMMCTestButton = (Button) findViewById(R.id.EMMCTestButton);
        EMMCTestButton.setOnClickListener(this);
        
        DDRTestButton = (Button) findViewById(R.id.DDRTestButton);
        DDRTestButton.setOnClickListener(this);
        
        // The report button shows only when a report file already exists; the auto-start modes
        // below hide it anyway.
        if (!GlobalVariableApp.isExistReportFile()) {
            reportButton.setVisibility(View.GONE);
        }
        
        hwtest_repeat = (EditText) findViewById(R.id.hwtest_repeat_times);
        softtest_repeat = (EditText) findViewById(R.id.softtest_repeat_times);
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // platform-specific window flag
        winParams.flags |= 0x80000000;
        win.setAttributes(winParams); 
        // PreTestChargeServices is started here and stopped in onDestroy, so it lives as long as
        // this screen.
        startService(new Intent(RunInTestActivity.this,
                PreTestChargeServices.class));
        // readTestFlag must run before the mode branch, because both the waitcharge text and the
        // polling thread depend on isMMITestSuccess.
        readTestFlag();
        Intent intent = this.getIntent();
        // The receiver's select code launches without this extra, so it reads the fallback 0 here.
        mode = intent.getIntExtra(GlobalVariableApp.START_DEFAULT_MODE, 0);
        if (mode == GlobalVariableApp.DEFAULT_MODE || mode == GlobalVariableApp.QUICKTEST_DEFAULT_MODE) {
            final View reboot = findViewById(R.id.settingreboot);
            final View soft = findViewById(R.id.settingsoft);
            final View othertest = findViewById(R.id.othertest);
            reboot.setVisibility(View.GONE);
            soft.setVisibility(View.GONE);
            othertest.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            reportButton.setVisibility(View.GONE);
            
            if (isMMITestSuccess) {
                waitcharge.setText(R.string.charge_first);
            } else {
                waitcharge.setText(R.string.mmitest_first);
            }

            // The polling runs off the UI thread so that its one-second sleeps do not block the
            // screen.
            Thread waitThread = new Thread(waitrunnable);
            waitThread.start();

        } else {
            // In manual mode the charge prompt is hidden, and charging is checked only when a
            // button is pressed.
            waitcharge.setVisibility(View.GONE);
        }
    }
    
    /**
     * Reads record 36 through NvRAMAgent and sets isMMITestSuccess from byte 104, true only when it
     * is 100 (the MMI test passed). A buffer shorter than 105 bytes leaves the flag unchanged. A RemoteException is only printed.
     */
    void readTestFlag(){
    	IBinder b = ServiceManager.getService("NvRAMAgent");
        NvRAMAgent agent = NvRAMAgent.Stub.asInterface(b);
        byte[] buff=null;
        try {
        	buff = agent.readFile(GlobalVariableApp.AP_CFG_REEB_PRODUCT_INFO_LID);
        	GlobalVariableApp.log_dd("readTestFlag, buflen=" + buff.length);
        	if(buff.length>=105){
        		GlobalVariableApp.log_dd("readTestFlag, buf[104]="+buff[104]);
        		if(buff[104]==100){
        			isMMITestSuccess=true;
        		}else{
        			isMMITestSuccess=false;
        		}
        	}
        } catch (RemoteException e) {
                e.printStackTrace();
        }
    }
    
    /**
     * Loops once a second until both the global charger flag and isMMITestSuccess are true.
     * Because the MMI flag is only read in onCreate, a false flag keeps the loop waiting until
     * onDestroy sets isEnd.
     */
    Runnable waitrunnable = new Runnable() {
        public void run() {
        	GlobalVariableApp.log_dd("waitrunnable");
            do {
                if (GlobalVariableApp.mIsChargeDevicePlugIn && isMMITestSuccess) {
                	GlobalVariableApp.log_dd("mIsChargeDevicePlugIn:" + GlobalVariableApp.mIsChargeDevicePlugIn);
                    // Quick-test mode marks the global quick-test flag and loads the quick-test
                    // defaults; any other auto mode clears the flag and loads the normal defaults,
                    // before the shared init and start calls.
                    if (mode == GlobalVariableApp.QUICKTEST_DEFAULT_MODE) {
                        GlobalVariableApp.mIsQuickTest = true;
                        ((GlobalVariableApp)getApplication()).initQuicktestDefaultParam();
                    } else {
                        GlobalVariableApp.mIsQuickTest = false;
                    	((GlobalVariableApp) getApplication()).initDefaultParam();
                    }
                    
                    ((GlobalVariableApp) getApplication()).initRunInTest();
                    ((GlobalVariableApp) getApplication()).startRunInTest();
                    // After isEnd is set, the loop sleeps once more and then exits at its while
                    // check.
                    RunInTestActivity.this.finish();
                    isEnd = true;
                }
            	try {
            		Thread.sleep(1000);
            	} catch (InterruptedException e) {
            		e.printStackTrace();
            	}
            } while (!isEnd);
        }
    };

    /**
     * The report button opens TestReportActivity; each of the six test buttons tries to start a
     * session of its own type, and any other view does nothing.
     */
    public void onClick(View v) {
    	SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        
        if (v.equals(reportButton)) {    
        	Intent intent = new Intent(RunInTestActivity.this, TestReportActivity.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(intent);
        }else if (v.equals(startButton) || v.equals(rebootTestButton) || v.equals(softTestButton)
        		|| v.equals(cameraTestButton) || v.equals(EMMCTestButton) || v.equals(DDRTestButton)) {
        	
        	// The MMI flag is checked before the charger. Failing either check shows a toast and
        	// leaves the preferences untouched, because commit is only reached on the success
        	// path.
        	if(!isMMITestSuccess){
        		Toast.makeText(this, R.string.mmitest_first, Toast.LENGTH_SHORT).show();
        	} else if (GlobalVariableApp.mIsChargeDevicePlugIn) {
        		// These defaults remain whenever the text fields cannot be parsed.
        		int hwtestTimes = GlobalVariableApp.DEFAULT_HARDWARE_TEST_TIMES, swtestTimes = GlobalVariableApp.DEFAULT_SOFTWARE_TEST_TIMES;
        		Time t = new Time();
        		t.setToNow();
        		// Time months are zero-based, hence the +1. Fields are not zero-padded, so the
        		// name has the form year-month-day-hour-minute-second with variable-width parts.
        		String day = t.year + "-" + (t.month + 1) + "-" + t.monthDay;
        		String time = t.hour + "-" + t.minute + "-" + t.second;
        		String reportname = day + "-" + time;
        		// Any parse failure, such as an empty or non-numeric field, is swallowed and keeps
        		// the default.
        		try{
        			hwtestTimes = Integer.parseInt(hwtest_repeat.getText().toString());
        		}catch(Exception e){
        			
        		}
        		try{
        			swtestTimes = Integer.parseInt(softtest_repeat.getText().toString());
        		}catch(Exception e){
        			
        		}
        		if(v.equals(startButton)){
        			// A full run needs both counts to be positive. A typed 0 or a negative number
        			// rejects the press before anything is stored, while text that does not parse
        			// has already fallen back to the defaults.
        			if((hwtestTimes<=0)||(swtestTimes<=0)){
        				Toast.makeText(this, R.string.input_error, Toast.LENGTH_SHORT).show();
        				return;
        			}
        			ed.putInt("test_type", GlobalVariableApp.TEST_TYPE_HARDWARE);
        			ed.putInt("is_item_test", 0);
        		}else if(v.equals(rebootTestButton)){
        			// Item tests replace a count that is not positive with the default instead of
        			// rejecting the press.
        			if(hwtestTimes<=0)hwtestTimes=GlobalVariableApp.DEFAULT_HARDWARE_TEST_TIMES;
        			ed.putInt("is_item_test", 1);
        			ed.putInt("test_type", GlobalVariableApp.TEST_TYPE_HARDWARE);
        		}else if(v.equals(softTestButton)){
        			if(swtestTimes<=0)swtestTimes=GlobalVariableApp.DEFAULT_SOFTWARE_TEST_TIMES;
        			ed.putInt("is_item_test", 1);
        			ed.putInt("test_type", GlobalVariableApp.TEST_TYPE_SOFTWARE);        		
        		}else if(v.equals(cameraTestButton)){
        			// The camera, EMMC and DDR item tests store the parsed counts as they are,
        			// without checking whether they are positive.
        			ed.putInt("is_item_test", 1);
        			ed.putInt("test_type", GlobalVariableApp.TEST_TYPE_CAMERA);        		
        			
        		}else if(v.equals(EMMCTestButton)){
        			ed.putInt("is_item_test", 1);
        			ed.putInt("test_type", GlobalVariableApp.TEST_TYPE_EMMC);
        			
        		}else if(v.equals(DDRTestButton)){
        			ed.putInt("is_item_test", 1);
        			ed.putInt("test_type", GlobalVariableApp.TEST_TYPE_DDR);
        			
        		}
        		// Every path stores the same fields: the report name, both totals, both current
        		// counters reset to 1, and the charge status reset to none, so each session starts
        		// fresh.
        		ed.putString("reportname", reportname);
                
                ed.putInt("reboot_total_times", hwtestTimes);
                ed.putInt("reboot_cur_time", 1);
                ed.putInt("software_test_times", swtestTimes);
                ed.putInt("software_test_cur_time", 1);
                ed.putInt(GlobalVariableApp.CHARGE_PREF, GlobalVariableApp.STATUS_NONE);
                ed.putInt(GlobalVariableApp.CHARGE_PREF_EXTRA, GlobalVariableApp.CHARGE_PREF_NONE);
        		// commit writes synchronously, so the settings are saved before the session is
        		// initialized and started.
        		ed.commit();
        		GlobalVariableApp.log_ii("enter Runintest:" + day + " " + time + " hwTestTime:" + hwtestTimes + " swtestTimes:" + swtestTimes);
        		((GlobalVariableApp) getApplication()).initRunInTest();
        		((GlobalVariableApp) getApplication()).startRunInTest();
        		startService(new Intent(RunInTestActivity.this,ChargeServices.class));
        		finish();
        	}else {
        		Toast.makeText(this, R.string.charge_first, Toast.LENGTH_SHORT).show();
        	}
        }
    }
       
    /**
     * Home is consumed with no action, and Back finishes the screen and is consumed; every other
     * key returns false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean keyBackEat = false;
    	if( event.getKeyCode() == KeyEvent.KEYCODE_HOME)
        	keyBackEat = true;
    	if( event.getKeyCode() == KeyEvent.KEYCODE_BACK){
        	finish();  
        	keyBackEat = true;
    	}
        return keyBackEat;
    }
    
	protected void onDestroy() {
		super.onDestroy();
		// Setting isEnd lets the polling thread exit at its next check once this screen is gone.
		isEnd = true;
		stopService(new Intent(RunInTestActivity.this,PreTestChargeServices.class));
	}

}
