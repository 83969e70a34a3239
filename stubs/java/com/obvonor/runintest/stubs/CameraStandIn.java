package com.obvonor.runintest.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Stand-in for the device's cameras: Robolectric's camera with the cameras a run adds. A camera id
 * that was not added can't be opened (null), and a picture is also taken when a postview callback
 * is passed (none is made, as the postview is optional).
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    @Implementation
    protected static Camera open(int cameraId) {
        Map<Integer, Camera.CameraInfo> cameras = ReflectionHelpers.getStaticField(ShadowCamera.class, "cameras");
        return cameras.containsKey(cameraId) ? ShadowCamera.open(cameraId) : null;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, jpeg);
    }
}
