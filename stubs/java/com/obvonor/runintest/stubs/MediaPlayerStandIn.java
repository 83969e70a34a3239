package com.obvonor.runintest.stubs;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the device's media player: Robolectric's player, which plays a media file for the
 * time StandIns gives it, except that a looping player restarts once per loop and keeps one next
 * playback event pending however long it plays. Robolectric's posts that event again after each
 * event it handles, so at every restart the same event would be pending twice; here a new post
 * replaces the pending one.
 */
@Implements(MediaPlayer.class)
public class MediaPlayerStandIn extends ShadowMediaPlayer {
    @Override
    public void postEventDelayed(MediaEvent event, long delay) {
        getHandler().removeMessages(MEDIA_EVENT, event);
        super.postEventDelayed(event, delay);
    }
}
