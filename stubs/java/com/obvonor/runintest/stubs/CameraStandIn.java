package com.obvonor.runintest.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's cameras: Robolectric's camera with the cameras a run adds. A camera id
 * that was not added can't be opened (the open throws, as the camera service refuses it), a flash
 * mode the camera lacks is refused, and a picture is also taken when a postview callback is passed
 * (none is made, as the postview is optional).
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    @Implementation
    protected static Camera open(int cameraId) {
        Map<Integer, Camera.CameraInfo> cameras = ReflectionHelpers.getStaticField(ShadowCamera.class, "cameras");
        if (!cameras.containsKey(cameraId)) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flash = parameters.getFlashMode();
        if (flash != null && (flashModes == null || !flashModes.contains(flash))) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, jpeg);
    }
}
