package com.obvonor.runintest.stubs;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the device's Bluetooth radio: Robolectric's adapter, which also sends the
 * ACTION_STATE_CHANGED broadcast the platform sends when the radio turns on or off.
 */
@Implements(BluetoothAdapter.class)
public class BluetoothStandIn extends ShadowBluetoothAdapter {
    @Implementation
    @Override
    protected boolean enable() {
        int previous = getState();
        return changed(previous, super.enable());
    }

    @Implementation
    @Override
    protected boolean disable() {
        int previous = getState();
        return changed(previous, super.disable());
    }

    private boolean changed(int previous, boolean result) {
        int state = getState();
        if (state != previous) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                            .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                            .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
        }
        return result;
    }
}
