/*
 * Runs a timed display, audio or video and vibration stress stage of the run-in sequence, then
 * hands control to the next stage. onCreate reads the current step from the intent to choose video
 * mode or colour-and-music mode, then starts a CountDownTimer that ticks every 200 ms for 360 s,
 * or 20 s in quick mode. The tick handler drives everything from the counter mtick: backlight and
 * vibrator setup, video start, colour cycling, vibrator on and off, the in-call audio switch at
 * the halfway tick and CPU-usage calls. When the timer finishes, the activity closes, sets the
 * next software test step and asks the application to start it; onDestroy undoes the audio, video,
 * vibrator, backlight and radio changes.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.display.IDisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IPowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.time.Duration;

public class LcdActivity extends Activity implements View.OnClickListener {

    private final String TAG = "LcdActivity";
    private CountDownTimer cTimer = null;
    private int mtick = 0;
    private View layoutid = null;
    private boolean timer_finish = true;
    /**
     * Full-run length in milliseconds: 360000 ms at one tick per 200 ms is 1800 ticks.
     */
    private final int ledtest_times = 360000;
    /**
     * Quick-run length: 20000 ms gives 100 ticks.
     */
    private final int quicktest_ledtest_times = 20000;
    /**
     * Holds whichever length onCreate chose; the tick handler divides it by 200 and then by 2 to
     * find the halfway tick.
     */
    private static int testtimes;
    /**
     * Stop signal for testRunnable: inittestparam clears it and onDestroy sets it, and because it
     * is static it is shared by every instance.
     */
    private static boolean isStopTest = false;
    private Vibrator mVibrator = null;
    private IPowerManager mpower = null;
    private AudioManager localAudioManager = null;
    private MediaPlayer player = null;
    private int audio_mode = 0;
    private int mOldVolume = 0;
    private MediaController mc;
    BluetoothAdapter adapter = null;
    private int mBluetoothTimeout = 0;
    private WifiManager mWifiManager=null;
    private VideoView testVideoView=null;
    private boolean isVidioTest=true;

    /**
     * Progress through the volume-key exit sequence, from 0 (nothing matched) to 6 (all but the
     * final press matched).
     */
    private int exitkey=0;
    
    static {
        // A missing native library is only logged, so the class still loads; the native methods
        // below would then throw UnsatisfiedLinkError if called.
        try {
            Log.i("LcdActivity", "Trying to load Lcd_Activityjni");
            System.loadLibrary("lcdactivityjni");
        } catch (UnsatisfiedLinkError ule) {
            Log.e("LcdActivity", "liblcdactivityjni  load fail");
        }
    };

    public native static int OpenTpStart();

    public native static int ShortTpStart();

    /**
     * Keeps a core busy with 90,000 float operations per pass whose result is discarded, sleeping
     * 1 ms between passes until isStopTest becomes true; being a do-while, it runs at least one
     * pass.
     */
    Runnable testRunnable = new Runnable() {
        public void run() {
            do {
                float value = 3.1415f;
                float divisor = 1.2246f;
                for (int i = 0; i < 300; i++) {
                    for (int j = 0; j < 300; j++) {
                        value = value / divisor * value * i / j;
                    }

                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } while (!isStopTest);

        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        GlobalVariableApp.log_dd("LcdActivity onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The same single high bit is OR-ed into the existing flags so the fullscreen, keep-on and
        // keyguard flags set above survive.
        lp.flags |= 0x80000000;
        getWindow().setAttributes(lp);
        setContentView(R.layout.lcd_layout);
        layoutid = findViewById(R.id.layoutId);
        
        // The step extra defaults to 0 when absent; only the video step value selects video mode,
        // and any other value runs the colour-and-music mode.
        int currentStep=getIntent().getIntExtra(GlobalVariableApp.SOFTWARE_TEST_STEP,0);
        
        if(currentStep==GlobalVariableApp.TEST_SOFTWARE_VIDIO)
        {
        	isVidioTest=true;
        }
        else
        {
        	isVidioTest=false;
        }
        
        if(isVidioTest)
        {
        	testVideoView=(VideoView)findViewById(R.id.testVideoView);
        	
         }
        else
        {
        	// In colour mode the video view is hidden and music starts at once, before the timer
        	// exists; initAudio must come first because startAudio uses the AudioManager it
        	// obtains.
        	testVideoView=(VideoView)findViewById(R.id.testVideoView);
        	testVideoView.setVisibility(VideoView.GONE);
        	   initAudio();
               startAudio();
        }
        if(GlobalVariableApp.mIsQuickTest){
            testtimes=quicktest_ledtest_times;
        
        }else{
            testtimes=ledtest_times;
        }
        // With a 200 ms tick, mtick counts fifths of a second: 360000 / 200 = 1800 ticks for the
        // full run, 100 for quick mode.
        cTimer = new CountDownTimer(testtimes, 200) {
            public void onTick(long millisUntilFinished) {
                GlobalVariableApp.log_dd(TAG, "onTick = " + mtick);

                // Vibrator and backlight are set up at tick 3, so vibrator calls on earlier ticks
                // find a null Vibrator and do nothing.
                if (mtick == 3) {                    
                    inittestparam();
                }

                // The halfway tick is testtimes / 200 / 2, which is 900 for the full run and 50
                // for quick mode; only music mode switches to in-call audio there.
                if (mtick == testtimes / 200 / 2) {
                    if (localAudioManager != null && !isVidioTest) {
                        localAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    }
                }
                
                // Video playback begins on tick 1 rather than in onCreate.
                if(isVidioTest && (mtick == 1)){
                	startVidio();
                }

                // Colour mode steps through seven backgrounds, one per tick; for example, tick 9
                // gives 9 % 7 = 2, white.
                if (!isVidioTest)
                    changeColor(mtick % 7);

                // Multiples of 10 that are not multiples of 15 start vibration, and multiples of
                // 15 stop it: 10 starts, 15 stops, 20 starts, 30 stops, 40 starts, 45 stops. Tick
                // 0 takes the stop branch because 0 % 15 is 0.
                if (mtick % 10 == 0 && (mtick % 15 != 0)) {
                    startVibrator();
                } else if (mtick % 15 == 0) {
                    stopVibrator();
                }

                // From tick 50 on, every 50th tick calls stopTestCpuUsed, while startTestCpuUsed
                // is called once at the end of onCreate.
                if (mtick % 50 == 0 && mtick != 0) {
                    ((GlobalVariableApp)getApplication()).stopTestCpuUsed();
                }

                mtick++;
            }

            // finish() only queues the close, so the rest still runs: video mode moves the
            // software test to the sleep step, colour mode to the audio step, and the application
            // then starts that step.
            public void onFinish() {
                finish();
                
                if(isVidioTest)
                {
                	stopVideo();
                	((GlobalVariableApp)getApplication()).setSoftwareTestStep(GlobalVariableApp.TEST_SOFTWARE_SLEEP4);
                }
                else
                {
                     ((GlobalVariableApp)getApplication()).setSoftwareTestStep(GlobalVariableApp.TEST_SOFTWARE_AUDIO);
                }
                
                ((GlobalVariableApp)getApplication()).startSoftwareTest();
            }
        }.start();

        ((GlobalVariableApp)getApplication()).startTestCpuUsed();
    }

    /**
     * Clears isStopTest together with the vibrator and backlight setup.
     */
    private void inittestparam() {
        GlobalVariableApp.log_dd(TAG, "inittestparam");

        initVibrator();
        initBacklight();
        isStopTest = false;
    }

    @Override
    protected void onResume() {
        GlobalVariableApp.log_dd("LcdActivity onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        GlobalVariableApp.log_dd("LcdActivity onPause");
        super.onPause();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        GlobalVariableApp.log_dd("LcdActivity onDestroy");
        // Set first so that testRunnable, if it is looping, leaves its loop.
        isStopTest = true;
        if (cTimer != null) {
            // Cancelling stops further ticks, so onFinish never runs when the activity closes
            // early, for example through the exit key sequence.
            cTimer.cancel();
        }

        // Teardown mirrors the mode chosen in onCreate: stop the video, or stop the music and
        // restore the audio mode and music volume.
        if(isVidioTest)
        {
        	if(testVideoView!=null)
        	{
        	testVideoView.stopPlayback();
        	testVideoView=null;
        	}
        }
        else
        {
        	stopAudio();
        }
        // If tick 3 never ran, stopVibrator finds mVibrator null and recoverBacklight skips the
        // brightness write because mpower is still null.
        stopVibrator();
        recoverBacklight();
        // Both calls do nothing while adapter and mWifiManager are null, which they stay unless
        // initBluetooth or initWifi has run.
        stopBluetooth();

        setSoftapEnabled(false);
        super.onDestroy();
        
        
       
    }

    /**
     * Maps 0 to 6 onto red, black, white, yellow, blue, green and green, so green shows for two
     * ticks in each cycle of seven; any other value gives red.
     */
    private void changeColor(int curColor) {
        switch (curColor) {
        case 0:
            layoutid.setBackgroundColor(android.graphics.Color.RED);
            break;

        case 1:
            layoutid.setBackgroundColor(android.graphics.Color.BLACK);
            break;

        case 2:
            layoutid.setBackgroundColor(android.graphics.Color.WHITE);
            break;

        case 3:
            layoutid.setBackgroundColor(android.graphics.Color.YELLOW);
            break;

        case 4:
            layoutid.setBackgroundColor(android.graphics.Color.BLUE);
            break;

        case 5:
            layoutid.setBackgroundColor(android.graphics.Color.GREEN);
            break;

        case 6:
            layoutid.setBackgroundColor(android.graphics.Color.GREEN);
            break;

        default:
            layoutid.setBackgroundColor(android.graphics.Color.RED);
            break;
        }

    }

    private void initVibrator() {
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    private void startVibrator() {
        if (mVibrator != null) {
            // Requests one vibration lasting 47074 ms; stopVibrator cancels it on the next
            // multiple-of-15 tick or in onDestroy.
            mVibrator.vibrate(47074l);
        }
    }

    private void stopVibrator() {
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }

    /**
     * 255 / 255f is 1.0f, full brightness, applied as a temporary brightness on the default
     * display; mpower is read only by recoverBacklight's null check.
     */
    private void initBacklight() {
        mpower = IPowerManager.Stub.asInterface(ServiceManager
                .getService("power"));
        try {
            IDisplayManager.Stub.asInterface(ServiceManager.getService("display")).setTemporaryBrightness(Display.DEFAULT_DISPLAY, 255 / 255f);
            GlobalVariableApp.log_dd(TAG, "initBacklight 255");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void recoverBacklight() {
        // 102 is the fallback when the brightness setting is missing; the 0 to 255 setting is
        // scaled to 0 to 1, so 102 becomes 0.4f.
        int mOldBrightness = 102;
        try {
            mOldBrightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException snfe)

        {
            GlobalVariableApp.log_dd(TAG,"recoverBacklight SettingNotFoundException:" + snfe);
        }

        try {
            // Brightness is restored only after initBacklight has set mpower, so a run closed
            // before tick 3 leaves brightness alone.
            if (mpower != null) {
                IDisplayManager.Stub.asInterface(ServiceManager.getService("display")).setTemporaryBrightness(Display.DEFAULT_DISPLAY, mOldBrightness / 255f);
            }
            GlobalVariableApp.log_dd(TAG,"recoverBacklight:" + mOldBrightness);
        } catch (RemoteException e) {
            GlobalVariableApp.log_dd(TAG,"recoverBacklight RemoteException:" + e);
            e.printStackTrace();
        }
    }

    private void initAudio() {
        GlobalVariableApp.log_dd(TAG,"initAudio start:");
        // Forces the speakerphone on, saves the current music volume and audio mode for stopAudio
        // to restore, then raises music volume to its maximum without UI flags.
        localAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (!localAudioManager.isSpeakerphoneOn()) {
            localAudioManager.setSpeakerphoneOn(true);
        }
        mOldVolume = localAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audio_mode = localAudioManager.getMode();
        GlobalVariableApp.log_dd(TAG,"initAudio audio_mode:" + audio_mode);
        int mMaxRingVolume = localAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        localAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
        		mMaxRingVolume, 0);
        
    }
    
    private void startVidio()
    {
	
	
    mc = new MediaController(this);
	if(testVideoView!=null)
	{
    testVideoView.setMediaController(mc); 
    // The clip is addressed as an android.resource URI built from the package name and the raw
    // resource id.
    testVideoView.setVideoURI(Uri.parse("android.resource://com.obvonor.runintest/" + R.raw.vidio));
    testVideoView.requestFocus(); 
    testVideoView.start();
    GlobalVariableApp.log_dd(TAG,"testVideoView.start");
    // Reloads and restarts the clip each time it ends, so the video loops until stopVideo or
    // onDestroy stops it.
    testVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer mp) {
				testVideoView.setVideoURI(Uri.parse("android.resource://com.obvonor.runintest/" + R.raw.vidio));
				testVideoView.requestFocus(); 
				testVideoView.start();
			}
		});
	}
}
    
    private void stopVideo()
    {
    	if(testVideoView!=null)
    	{
    		testVideoView.stopPlayback();
    		testVideoView=null;
    	}
    }


    private void startAudio() {
        GlobalVariableApp.log_dd(TAG,"startAudio start:");
        // Normal mode is set before playback, and the timer later switches to in-call mode at the
        // halfway tick.
        localAudioManager.setMode(AudioManager.MODE_NORMAL);
        // A player from an earlier call is stopped and released before a new one is created, so
        // only one instance plays, looping.
        if(player==null){
        player = MediaPlayer.create(LcdActivity.this, R.raw.lanlianhua);
        }else{
            player.stop();
            player.release();      
            player=null;
            player = MediaPlayer.create(LcdActivity.this, R.raw.lanlianhua);

        }
        player.setLooping(true);
        player.start();

    }

    private void stopAudio() {
        // The player is released only while it is still playing; the mode and volume saved by
        // initAudio are restored in either case.
        if (player.isPlaying()) {
            player.stop();
            player.release();         
            player=null;
        }
        if(localAudioManager != null) {
            localAudioManager.setMode(audio_mode);
            localAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOldVolume, 0);
        }
    }

    private void initBluetooth() {

        adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter != null) {
            adapter.enable();

            // Saves the discoverable timeout in whole seconds for stopBluetooth, then sets it to 0
            // and makes the adapter connectable and discoverable.
            mBluetoothTimeout = (int) adapter.getDiscoverableTimeout().getSeconds();
            adapter.setDiscoverableTimeout(Duration.ofSeconds(0));
            adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);

        }
    }

    private void stopBluetooth() {
        if (adapter != null) {
            // Restores the saved timeout, then turns Bluetooth off.
            adapter.setDiscoverableTimeout(Duration.ofSeconds(mBluetoothTimeout));
            adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
            adapter.disable();
        }
    }

    private void initWifi() {

        mWifiManager =(WifiManager)  this.getSystemService(Context.WIFI_SERVICE);
        setSoftapEnabled(true);

    }

    private void setSoftapEnabled(boolean enable) {
        if (mWifiManager != null) {
            final int wifiState = mWifiManager.getWifiState();
            // Before the soft AP starts, Wi-Fi is turned off if it is on or coming up; the soft AP
            // starts with a null configuration, and the boolean result of start or stop is
            // ignored.
            if (enable && ((wifiState == WifiManager.WIFI_STATE_ENABLING) || (wifiState == WifiManager.WIFI_STATE_ENABLED))) {
                mWifiManager.setWifiEnabled(false);
            }
           if (enable ? mWifiManager.startSoftAp(null) : mWifiManager.stopSoftAp()) {
           }
        } 
    }

    // The key sequence up, down, up, up, down, down, up cancels the run-in test.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        GlobalVariableApp.log_dd(TAG,"onKeyDown:"+keyCode);
        switch(keyCode){
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_BACK:                 
            return true;             
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            // Down is accepted after 1, 4 or 5 matches; at any other point it resets progress to
            // 0.
            if(exitkey==1||exitkey==4||exitkey==5)
                exitkey++;
            else
                exitkey=0;
            return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
            // Up is accepted at 0, 2, 3 and 6, and at 6 it completes the sequence; a mismatched Up
            // resets progress to 0 rather than counting as a new first press.
            if(exitkey==0||exitkey==2||exitkey==3||exitkey==6)
            {
                if(exitkey==6){
                    ((GlobalVariableApp) getApplication()).stopRunInTest();
                    GlobalVariableApp.isCancelTest = true;
                    Toast.makeText(this,
                            R.string.usr_cancel_reboot,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
                else{
                    exitkey++;}
            }
            else
                exitkey=0;
            return true;
        }
        // Keys other than Home, Back and the volume keys get default handling.
        return false;
    }
    
    
}
