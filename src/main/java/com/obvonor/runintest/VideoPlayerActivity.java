/*
 * Plays a bundled raw video with media controls, saving the playback position in
 * onSaveInstanceState and seeking back to it in onRestoreInstanceState when the screen is
 * recreated. Destroying the screen also stops AudioService.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity {

    private VideoView testVideoView = null;
    private MediaController mc;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);
        testVideoView = (VideoView)findViewById(R.id.testVideoView);
        mc = new MediaController(this);
        testVideoView.setMediaController(mc);
        // The resource URI is built from the package name and the raw resource id.
        testVideoView.setVideoURI(Uri.parse("android.resource://com.obvonor.runintest/" + R.raw.vidio));
        testVideoView.requestFocus();
        testVideoView.start();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Intent intent = new Intent();
        intent.setClass(VideoPlayerActivity.this, AudioService.class);
        stopService(intent);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The position is saved as a long and cast back to int, because seekTo takes milliseconds
        // as an int.
        int position = (int)savedInstanceState.getLong("time");
        testVideoView.seekTo(position);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("time", testVideoView.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }
}
