/*
 * onCreate replaces the placeholder player with the bundled track and starts audio_receiver_thread
 * to set up and start the recorder off the main thread. It also schedules a one-shot timer that
 * stops and releases the player after 200 s, and posts compute_thread to run every 500 ms on
 * compute_handler. Sampling keeps the first 100 amplitudes, so after about 50 s the average stops
 * changing and is then recomputed each tick from the same data. onDestroy stops sampling, releases
 * the recorder and puts audio back in normal mode.
 */
package com.obvonor.runintest;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
 * Plays a looping track while sampling microphone amplitude every 500 ms. The running average in
 * static average is read by the activity through isAudioReceiver_TestSucess.
 */
public class AudioReceiverTestService extends Service{
    public String TAG = "AudioReceiverTestService";
    MediaPlayer mediaplayer = new MediaPlayer();
    MediaRecorder mediarecorder = new MediaRecorder();
    private String fileName = null;
    /**
     * Holds at most 100 samples; the counter i marks how many are filled.
     */
    private int[] audio_dbdata = new int[AUDIO_RECEIVER_TEST_ARRAY_DATASIZE];
    /**
     * Static, so the activity can read it without a reference to the service instance.
     */
    private static int average = 0;
    private int i = 0;
    private static final int AUDIO_RECEIVER_TEST_DELAYED_TIME = 500;
    private static final int AUDIO_RECEIVER_TEST_ARRAY_DATASIZE = 100;
    private static final int AUDIO_RECEIVER_TEST_TIME = 200000;
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    
    Thread audio_receiver_thread = new Thread()
    {
        @Override
        public void run() {
            super.run();
            // The calls follow the order MediaRecorder demands: source, then output format, then
            // file and encoder, then prepare and start.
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
            // The first reading is only logged.
            int amplitude = mediarecorder.getMaxAmplitude();
            GlobalVariableApp.log_dd(TAG, "The receiver db is " + amplitude);
        }
    };
    
    public static boolean isAudioReceiver_TestSucess()
    {
        // Example: samples 40 and 20 average 30, which fails, since the check needs strictly more
        // than 30.
        return 30 < average;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The field's initial player is released before the bundled one takes its place.
        mediaplayer.release();
        mediaplayer = MediaPlayer.create(getApplicationContext(), R.raw.lanlianhua);
        mediaplayer.start();
        mediaplayer.setLooping(true);
        fileName = getFilesDir().getPath();
        // The resulting path is "<files dir>/audio_receiver_test.3gp", in the app's own folder.
        fileName = fileName +  "/audio_receiver_test.3gp";
        audio_receiver_thread.start();
        audio_receiver_test_timer.schedule(audio_receiver_test_timertask, AUDIO_RECEIVER_TEST_TIME);
        // Removing first guarantees that only one sampling chain is pending.
        compute_handler.removeCallbacks(compute_thread);
        compute_handler.postDelayed(compute_thread, AUDIO_RECEIVER_TEST_DELAYED_TIME);
        AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audiomanager.setMode(AudioManager.MODE_IN_CALL);
        audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(compute_handler != null)
        {
            compute_handler.removeCallbacks(compute_thread);
        }
        // Releasing the recorder also stops its recording and frees the microphone.
        mediarecorder.release();
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }
    Timer audio_receiver_test_timer = new Timer();
    Handler audio_receiver_test_handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch(msg.what)
            {
                case 1:
                {
                    mediaplayer.stop();
                    mediaplayer.release();
                }break;
                default:
                break;
            }
        }
    };
    /**
     * Runs on the timer thread and only posts to audio_receiver_test_handler, so the player is
     * stopped on that handler's thread.
     */
    TimerTask audio_receiver_test_timertask = new TimerTask() {
        
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            audio_receiver_test_handler.sendMessage(msg);
        }
    };
    Handler compute_handler = new Handler();
    /**
     * Declared as a Thread but posted to compute_handler as a Runnable, so run executes on that
     * handler's thread.
     */
    Thread compute_thread = new Thread()
    {
        @Override
        public void run()
        {
            super.run();
            if(i < AUDIO_RECEIVER_TEST_ARRAY_DATASIZE)
            {
                // getMaxAmplitude gives the peak since its previous call, so each sample covers
                // roughly the last 500 ms.
                audio_dbdata[i] = mediarecorder.getMaxAmplitude();
                GlobalVariableApp.log_dd(TAG, "Current audio receiver dbdate[" + i + "] is " + audio_dbdata[i]);
                i++;
            }
            int sum = 0;
            for(int j = 0; j < i; j++)
            {
                sum += audio_dbdata[j];
            }
            // i is at least 1 here because the first run raises it from 0, so this division never
            // divides by zero.
            average = sum/i;
            GlobalVariableApp.log_dd(TAG, "The audio receiver test average is " + average);
            compute_handler.postDelayed(this, AUDIO_RECEIVER_TEST_DELAYED_TIME);
        }
    };
}
