package com.obvonor.runintest.stubs;

import android.hardware.display.IDisplayManager;

/**
 * Stand-in for the device's display service ("display"), which the host lacks: it keeps the
 * temporary brightness (0 to 1) it is given for each display.
 */
public class DisplayStandIn extends IDisplayManager.Default {
    public volatile float temporaryBrightness = Float.NaN;

    @Override
    public void setTemporaryBrightness(int displayId, float brightness) {
        temporaryBrightness = brightness;
    }
}
