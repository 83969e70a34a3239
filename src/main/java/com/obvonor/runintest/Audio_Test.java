/*
 * Shows a testing message, starts AudioService, and after a fixed delay reads that service's pass
 * or fail flag once. The work is split between the timer task and the handler: the task only posts
 * a message, and the handler shows the result, stops the service, saves the result for the report
 * and asks the application to run its software test from the device step. Back and Home presses
 * are consumed, so the screen is not dismissed by them and waits for the handler to close it.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Audio_Test extends Activity {
	private static final String TAG = "Audio_Test";
	private TextView resultTextView = null;
	private int step;
	
	Timer timer = new Timer();
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			    case 1: {
				    boolean is_audiotest_sucess = AudioService.isAudioTestSucess();
				
				    if (is_audiotest_sucess) {
					    resultTextView.setText(getString(R.string.audio_test_sucess));
				    } else {
					    resultTextView.setText(getString(R.string.audio_test_fail));
				    }
				    // This ends the service that onCreate started; its flag has already been read
				    // above.
				    Intent intent = new Intent(Audio_Test.this, AudioService.class);
				    stopService(intent);
				    
				    // The result is saved first. Then the application's software step is set to
				    // the device test and that test is started, and finish() closes this screen
				    // last.
				    GlobalVariableApp.reportSave(GlobalVariableApp.SOFTWARE_AUDIO_CIRCLE_TEST, is_audiotest_sucess);
					((GlobalVariableApp) getApplication()).setSoftwareTestStep(GlobalVariableApp.TEST_SOFTWARE_DEVICE);
					((GlobalVariableApp) getApplication()).startSoftwareTest();

				    finish(); 
				    break;
			    }
			}
		}
	};

	TimerTask tt = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.flags |= 0x80000000;
		getWindow().setAttributes(params);
		
		step = getIntent().getIntExtra(GlobalVariableApp.SOFTWARE_TEST_STEP, 0);
		setContentView(R.layout.audio_test);
		resultTextView = (TextView) findViewById(R.id.audio_Result_TextView);
		resultTextView.setText(getString(R.string.audio_testing));
		Intent intent = new Intent(Audio_Test.this, AudioService.class);
		startService(intent);
		// The result is read once, AudioService.AUDIO_TEST_TIME (200 s) after start. The timer task
		// posts message 1 so the text update and finish() run on the handler's thread.
		timer.schedule(tt, AudioService.AUDIO_TEST_TIME);
	}

	@Override
	protected void onDestroy() {
		// A screen that is gone must not report or hand on when the 200 s are up.
		timer.cancel();
		super.onDestroy();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		GlobalVariableApp.log_dd(TAG, "onKeyDown:" + keyCode);
        switch (keyCode) {
        case (KeyEvent.KEYCODE_BACK):
		case (KeyEvent.KEYCODE_HOME):
            return true;
        }
        return false;
    }
}
