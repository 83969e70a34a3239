package com.obvonor.runintest.stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.Util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the device's microphone: Robolectric's recorder, whose amplitude while recording
 * is the loudness of the sound around it, soundLevel; nothing is heard when it is not recording.
 * As a recorder does, prepare opens the output file (an IOException when it can't be written) and
 * start refuses a recorder that isn't prepared.
 */
@Implements(MediaRecorder.class)
public class MicrophoneStandIn extends ShadowMediaRecorder {
    public static volatile int soundLevel;

    @Implementation
    protected void prepare() {
        try {
            new RandomAccessFile(getOutputPath(), "rw").close();
        } catch (IOException e) {
            // MediaRecorder.prepare declares the IOException; the shadow's prepare doesn't
            throw Util.sneakyThrow(e);
        }
        super.prepare();
    }

    @Implementation
    protected void start() {
        if (getState() != STATE_PREPARED) {
            throw new IllegalStateException("start called in an invalid state: " + getState());
        }
        super.start();
    }

    @Implementation
    protected int getMaxAmplitude() {
        // Returns soundLevel on every call while recording, whereas the platform recorder reports
        // the peak amplitude sampled since the previous call.
        return getState() == STATE_RECORDING ? soundLevel : 0;
    }
}
