/*
 * Runs the timed audio receiver test screen. onCreate switches audio to in-call mode at music
 * volume 15, starts AudioReceiverTestService and schedules a single timer task 200 s later. That
 * task runs on the timer's thread, so it only posts message 1 to handler. Handler runs on the
 * thread that created the activity, and there it shows pass or fail from the service's static
 * average, stops the service, restores normal audio mode, moves the software test to the next
 * device step and closes the screen.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class AudioReceiverTestActivity extends Activity{

    private static final String TAG = "AudioReceiverTestActivity";
    private TextView resultTextView = null;
    /**
     * A java.util.Timer runs its tasks on its own background thread, which must not touch views;
     * hence the hand-off through handler.
     */
    Timer timer = new Timer();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        WindowManager.LayoutParams mLP = this.getWindow().getAttributes();
        mLP.flags |= 0x80000000;
        this.getWindow().setAttributes(mLP);
        setContentView(R.layout.audio_receiver_test);
        resultTextView = (TextView) findViewById(R.id.audio_receiver_test_result);
        resultTextView.setText(getString(R.string.audio_testing));
        AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audiomanager.setMode(AudioManager.MODE_IN_CALL);
        audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        Intent intent = new Intent(this, AudioReceiverTestService.class);
        startService(intent);
        // 200000 ms is 200 s, the same span after which the service stops its track.
        timer.schedule(tt, 200000);
    }

    @Override
    protected void onDestroy() {
        // A screen that is gone must not report or hand on when the 200 s are up.
        timer.cancel();
        super.onDestroy();
    }

    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch(msg.what)
            {
                case 1:
                {
                    // Reads the service's static average directly, so the result is whatever was
                    // last computed before the service is stopped below.
                    if(AudioReceiverTestService.isAudioReceiver_TestSucess())
                    {
                        resultTextView.setText(getString(R.string.audio_test_sucess));
                    }
                    else
                    {
                        resultTextView.setText(getString(R.string.audio_test_fail));
                    }
                    Intent intent = new Intent(AudioReceiverTestActivity.this, AudioReceiverTestService.class);
                    stopService(intent);
                    AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Undoes the in-call mode set in onCreate before the next step begins.
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    ((GlobalVariableApp) getApplication()).setSoftwareTestStep(GlobalVariableApp.TEST_SOFTWARE_DEVICE2);
                    ((GlobalVariableApp) getApplication()).startSoftwareTest();
                    // finish leads to onDestroy, which cancels the already spent timer.
                    finish();
                }break;
                default:
                break;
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
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        GlobalVariableApp.log_dd(TAG, "onKeyDown:" + keyCode);
        // Home and Back are consumed, so Back does not end the 200 s run early; super is never
        // called.
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            {
                ret = true;
            }break;

            default: {
                ret = false;
            }break;
        }
        return ret;
    }
}
