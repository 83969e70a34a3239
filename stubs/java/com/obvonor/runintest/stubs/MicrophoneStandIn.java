package com.obvonor.runintest.stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the device's microphone: Robolectric's recorder, whose amplitude while recording
 * is the loudness of the sound around it, soundLevel; nothing is heard when it is not recording.
 */
@Implements(MediaRecorder.class)
public class MicrophoneStandIn extends ShadowMediaRecorder {
    public static volatile int soundLevel;

    @Implementation
    protected int getMaxAmplitude() {
        return getState() == STATE_RECORDING ? soundLevel : 0;
    }
}
