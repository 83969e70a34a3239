/*
 * onCreate swaps in the bundled track at music volume 15 in normal audio mode, starts recordThread
 * to set up and start the recorder, and arms audio_timer to stop the player after 200 s. It also
 * begins the 500 ms sampling loop on compute_handler. Each onStartCommand registers AlarmReceiver
 * for ACTION and sets a wake-up alarm that broadcasts ACTION 60 s later. onDestroy unregisters
 * that receiver, stops sampling and releases the recorder. isAudioTestSucess passes once the
 * static average exceeds 100.
 */
package com.obvonor.runintest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays a looping track, samples microphone amplitude every 500 ms into a running average in
 * static average, and stops the track after 200 s.
 */
public class AudioService extends Service {
    public String TAG = "AudioService";
    /**
     * 200000 ms is 200 s; ARRAY_DATA_SIZE caps the samples at 100, about 50 s of ticks at 500 ms.
     */
    public static final int AUDIO_TEST_TIME = 200000;
    public static final int ARRAY_DATA_SIZE = 100;
    public static final int AUDIO_TEST_DELAYED_TIME = 500;
    /**
     * The same action names both the receiver's filter and the alarm's intent, which is how the
     * alarm reaches AlarmReceiver.
     */
    public String ACTION = "android.alarm.demo.action";
    MediaPlayer mediaplayer = new MediaPlayer();
    MediaRecorder mediarecorder = new MediaRecorder();
    private String fileName = null;
    public int i = 0;
    /**
     * Static and public, so isAudioTestSucess can read it without an instance; the running
     * instance's sampling loop writes it.
     */
    public static int average = 0;
    int[] audio_dbdata = new int[ARRAY_DATA_SIZE];
    Thread recordThread = new Thread() {
        @Override
        public void run() {
            super.run();
            // The order follows MediaRecorder's required sequence: source, output format, file and
            // encoder, prepare, then start.
            mediarecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediarecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediarecorder.setOutputFile(fileName);
            mediarecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            try {
                mediarecorder.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediarecorder.start();
            // This first reading is only logged.
            int amplitude = mediarecorder.getMaxAmplitude();
            GlobalVariableApp.log_dd(TAG, "The db is " + amplitude);
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    Timer audio_timer = new Timer();
    /**
     * Runs on the thread that built the service, and it stops and releases the player when
     * audio_timertask posts message 1.
     */
    Handler audio_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    mediaplayer.stop();
                    mediaplayer.release();
                }
                    break;
                default:
                    break;
            }
        }
    };
    TimerTask audio_timertask = new TimerTask() {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            audio_handler.sendMessage(msg);
        }
    };

    Timer timer = new Timer();
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    mediaplayer.stop();
                    mediaplayer.release();
                    MediaRecorder mediaRecorder = new MediaRecorder();
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), VideoPlayerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver AlarmReceiver = new BroadcastReceiver() {
        // onReceive is empty, so delivery of the alarm starts no work here.
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Releases the field's initial player before the bundled track replaces it.
        mediaplayer.release();
        mediaplayer = MediaPlayer.create(getApplicationContext(), R.raw.lanlianhua);
        mediaplayer.start();
        mediaplayer.setLooping(true);
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The maximum is only logged; the volume below is set to 15 regardless of it.
        GlobalVariableApp.log_dd(TAG, "The max is " + maxVolume);
        am.setMode(AudioManager.MODE_NORMAL);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 15, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        fileName = getFilesDir().getPath();
        // The resulting path is "<files dir>/audiotesting.3gp", in the app's own folder.
        fileName = fileName + "/" + "audiotesting" + ".3gp";
        recordThread.start();
        audio_timer.schedule(audio_timertask, AUDIO_TEST_TIME);
        // Clearing pending posts first ensures that only one sampling chain runs.
        compute_handler.removeCallbacks(computeThread);
        compute_handler.postDelayed(computeThread, AUDIO_TEST_DELAYED_TIME);
    }

    public static boolean isAudioTestSucess() {
        // Example: samples 120, 90 and 150 average 120, which passes; an average of exactly 100
        // fails.
        return ARRAY_DATA_SIZE < average;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (compute_handler != null) {
            compute_handler.removeCallbacks(computeThread);
        }
        // Releasing the recorder also stops its recording and frees the microphone.
        mediarecorder.release();
        // Pairs with the registerReceiver call in onStartCommand.
        unregisterReceiver(AlarmReceiver);
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        // The highest priority places this receiver first among ordered-broadcast receivers for
        // ACTION.
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(AlarmReceiver, filter);
        Intent a = new Intent(ACTION);
        // Request code 0 with the same action gives an equal PendingIntent on repeat starts, so
        // each new set replaces the earlier pending alarm.
        PendingIntent pendingintent = PendingIntent.getBroadcast(this, 0, a,
                Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager alarmmanager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // 60 s in milliseconds; with RTC_WAKEUP the alarm falls due at wall-clock now plus 60000
        // ms and wakes the device if it is asleep.
        int delay = 1000 * 60;
        alarmmanager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingintent);
        return super.onStartCommand(intent, flags, startId);
    }
    
    Handler compute_handler = new Handler();
    /**
     * Posted to compute_handler as a Runnable, so run executes on that handler's thread rather
     * than as a separate thread.
     */
    Thread computeThread = new Thread() {
        @Override
        public void run() {
            super.run();
            if (i < ARRAY_DATA_SIZE) {
                // getMaxAmplitude returns the peak since the previous call, so each sample spans
                // about one 500 ms tick.
                audio_dbdata[i] = mediarecorder.getMaxAmplitude();
                GlobalVariableApp.log_dd(TAG, "Current dbdate[" + i + "] is " + audio_dbdata[i]);
                i++;
            }
            int sum = 0;
            for (int j = 0; j < i; j++) 
            {
                sum += audio_dbdata[j];
            }
            // i is at least 1 by now, since the first pass raised it from 0, so this never divides
            // by zero.
            average = sum/i;
            GlobalVariableApp.log_dd(TAG, "The average is " + average);
            compute_handler.postDelayed(this, AUDIO_TEST_DELAYED_TIME);
        }
    };

}
