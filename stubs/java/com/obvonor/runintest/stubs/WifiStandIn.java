package com.obvonor.runintest.stubs;

import android.content.Intent;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the device's Wi-Fi radio: Robolectric's Wi-Fi manager, which also sends the
 * WIFI_STATE_CHANGED_ACTION broadcast the platform sends when the radio turns on or off.
 */
@Implements(WifiManager.class)
public class WifiStandIn extends ShadowWifiManager {
    @Implementation
    @Override
    protected boolean setWifiEnabled(boolean enabled) {
        int previous = getWifiState();
        boolean result = super.setWifiEnabled(enabled);
        int state = getWifiState();
        if (state != previous) {
            // An ordinary broadcast, so a receiver registered later gets no state, whereas the
            // platform sends this one sticky.
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                            .putExtra(WifiManager.EXTRA_WIFI_STATE, state)
                            .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous));
        }
        return result;
    }
}
