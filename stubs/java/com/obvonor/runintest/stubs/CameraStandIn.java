package com.obvonor.runintest.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device's cameras: Robolectric's camera, which also takes a picture when a
 * postview callback is passed (none is made, as the postview is optional).
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, jpeg);
    }
}
