/*
 * Tracks whether the device is charging by listening for battery-change broadcasts while the
 * service runs, and publishes the result in the shared static flag
 * GlobalVariableApp.mIsChargeDevicePlugIn. onCreate clears the flag and registers the receiver,
 * each ACTION_BATTERY_CHANGED broadcast then rewrites the flag, and onDestroy unregisters the
 * receiver. Other code reads the flag instead of querying the battery itself.
 */
package com.obvonor.runintest;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

public class PreTestChargeServices extends Service {
    private static final String TAG = "PreTestChargeServices";
    private Context mContext;

    /**
     * Maps the battery status extra to a boolean: CHARGING or FULL count as plugged in, and any
     * other status counts as not plugged in, including the UNKNOWN default used when the extra is
     * missing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                if (status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL) {
                    GlobalVariableApp.mIsChargeDevicePlugIn = true;
                } else {
                    GlobalVariableApp.mIsChargeDevicePlugIn = false;
                }
                GlobalVariableApp.log_dd(TAG, "onReceive, ACTION_BATTERY_CHANGED , status = " + status);
            }
        }
    };

    private void registerChargeReceiver() {
        GlobalVariableApp.log_dd(TAG, "registerChargeReceiver");
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last battery
        // state at once and the flag is set without waiting for the next change.
        registerReceiver(mReceiver, mFilter);
    }

    private void unregisterChargeReceiver() {
        GlobalVariableApp.log_dd(TAG, "unregisterChargeReceiver, mReceiver = " + mReceiver);
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Delegates to the base Service, which decides the restart mode that is returned.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onCreate() {
        GlobalVariableApp.log_dd(TAG, "onCreate");
        super.onCreate();
        // Cleared before registering so that a true value left from an earlier run cannot stand
        // until the first broadcast arrives.
        GlobalVariableApp.mIsChargeDevicePlugIn = false;
        registerChargeReceiver();
        mContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        GlobalVariableApp.log_dd(TAG, "onDestroy");
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterChargeReceiver();
    }
}
