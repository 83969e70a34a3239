/*
 * Runs as a background service that cycles the battery by turning a native charger on and off.
 * Battery-changed broadcasts pass the voltage and charge status to startBatterControl. That method
 * compares them with fixed thresholds and with the charge phase saved in the "runintest_pref"
 * preferences, writes the new phase, then calls the native StartCharger or StopCharger. A separate
 * reboot flag in the same preferences makes the next broadcast reapply the saved phase and then
 * clear the flag. The receiver is registered in onCreate and removed in onDestroy, and onDestroy
 * leaves the stored phase at charge with charging switched on.
 */
package com.obvonor.runintest;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

public class ChargeServices extends Service {
    /**
     * Voltage thresholds in millivolts, the unit of EXTRA_VOLTAGE; below LOW the service switches
     * to charging, and HIGH is compared only in the voltage-only overload.
     */
    private static final int HIGH_BATT_LEVEL = 4050;
    private static final int LOW_BATT_LEVEL = 3850;
    private static final String TAG = "ChargeServices";
    private Context mContext;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
            {

				// Despite its name, level holds the battery voltage, not a percentage; a missing
				// extra gives 0, which is below LOW_BATT_LEVEL and so counts as a low battery.
				int level = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,0);
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,BatteryManager.BATTERY_STATUS_UNKNOWN);
				GlobalVariableApp.log_dd(TAG,"onReceive, ACTION_BATTERY_CHANGED" + " , level = "+ level +  ", status = "+status);
				ChargeServices.this.startBatterControl(status,level);
            }
        }
    };

    public static native int StartCharger();

    public static native int StopCharger();

    static {
        // A failed load is only logged, so the class still loads, but any later StartCharger or
        // StopCharger call then throws UnsatisfiedLinkError.
        try
        {
            Log.i(TAG, "Trying to load chargeservicesjni");
            System.loadLibrary("chargeservicesjni");
        }
        catch(UnsatisfiedLinkError e)
        {
            Log.e(TAG, "chargeservicesjni  load fail");
        }
    }

    /**
     * Each phase change is written and committed before the native call. When no threshold is
     * crossed, or the stored phase already matches, the editor is dropped uncommitted and the
     * charger is left alone.
     */
    private void startBatterControl(int status, int level)
    {
        SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
        int chargeStatus = mPrefs.getInt(GlobalVariableApp.CHARGE_PREF, GlobalVariableApp.STATUS_NONE);
        int chargeStatusExt = mPrefs.getInt(GlobalVariableApp.CHARGE_PREF_EXTRA, GlobalVariableApp.CHARGE_PREF_NONE);
        SharedPreferences.Editor ed = mPrefs.edit();
        // While the reboot flag is set, this call always issues a charger command and always
        // clears the flag, so the block runs once per flag set.
        if (chargeStatusExt == GlobalVariableApp.CHARGE_PREF_REBOOT) {
            if (status == BatteryManager.BATTERY_STATUS_FULL) {
                ed.putInt(GlobalVariableApp.CHARGE_PREF, GlobalVariableApp.STATUS_DISCHARGE);
                ed.putInt(GlobalVariableApp.CHARGE_PREF_EXTRA, GlobalVariableApp.CHARGE_PREF_NONE);
                // Reaching full while the reboot flag is set counts as a pass for the charge test
                // and starts the discharge phase.
                GlobalVariableApp.reportSave(GlobalVariableApp.CHARGE_TEST, true);
                ed.commit();
                stopCharge();
                return;
            }
            // For example, 3800 mV is below 3850, so the phase becomes charge and charging starts.
            if (level < LOW_BATT_LEVEL) {
                ed.putInt(GlobalVariableApp.CHARGE_PREF, GlobalVariableApp.STATUS_CHARGE);
                ed.putInt(GlobalVariableApp.CHARGE_PREF_EXTRA, GlobalVariableApp.CHARGE_PREF_NONE);
                ed.commit();
                startCharge();
                return;
            }
            // Neither full nor low: reapply whatever phase was saved before the reboot.
            if (chargeStatus != GlobalVariableApp.STATUS_CHARGE) {
                stopCharge();
            } else {
                startCharge();
            }
            ed.putInt(GlobalVariableApp.CHARGE_PREF_EXTRA, GlobalVariableApp.CHARGE_PREF_NONE);
            ed.commit();
            return;
        }
        // Full acts only once: when the stored phase is already discharge this does nothing, so
        // repeated full broadcasts neither report again nor call the charger.
        if (status == BatteryManager.BATTERY_STATUS_FULL) {
            if (chargeStatus != GlobalVariableApp.STATUS_DISCHARGE) {
                GlobalVariableApp.reportSave(GlobalVariableApp.CHARGE_TEST, true);
                ed.putInt(GlobalVariableApp.CHARGE_PREF, GlobalVariableApp.STATUS_DISCHARGE);
                ed.commit();
                stopCharge();
                return;
            }
        } else if (level < LOW_BATT_LEVEL) {
            if (chargeStatus != GlobalVariableApp.STATUS_CHARGE) {
                ed.putInt(GlobalVariableApp.CHARGE_PREF, GlobalVariableApp.STATUS_CHARGE);
                ed.commit();
                startCharge();
                return;
            }
        }
    }

    /**
     * Voltage-only variant: a voltage above HIGH_BATT_LEVEL counts as full, e.g. 4100 > 4050
     * starts discharge, and no charge-test result is reported. With the reboot flag set and a low
     * voltage, the flag is cleared only if the stored phase was not already charge.
     */
    private void startBatterControl(int level)
    {
        SharedPreferences mPrefs = getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
        int chargeStatus = mPrefs.getInt(GlobalVariableApp.CHARGE_PREF, GlobalVariableApp.STATUS_NONE);
        int chargeStatusExt = mPrefs.getInt(GlobalVariableApp.CHARGE_PREF_EXTRA, GlobalVariableApp.CHARGE_PREF_NONE);
        SharedPreferences.Editor ed = mPrefs.edit();
        if (chargeStatusExt == GlobalVariableApp.CHARGE_PREF_REBOOT) {
            if (level > HIGH_BATT_LEVEL) {
                ed.putInt(GlobalVariableApp.CHARGE_PREF, GlobalVariableApp.STATUS_DISCHARGE);
                ed.putInt(GlobalVariableApp.CHARGE_PREF_EXTRA, GlobalVariableApp.CHARGE_PREF_NONE);
                ed.commit();
                stopCharge();
                return;
            }
            if (level < LOW_BATT_LEVEL) {
                if (chargeStatus != GlobalVariableApp.STATUS_CHARGE) {
                    ed.putInt(GlobalVariableApp.CHARGE_PREF, GlobalVariableApp.STATUS_CHARGE);
                    ed.putInt(GlobalVariableApp.CHARGE_PREF_EXTRA, GlobalVariableApp.CHARGE_PREF_NONE);
                    ed.commit();
                    startCharge();
                }
                return;
            }
            if (chargeStatus != GlobalVariableApp.STATUS_CHARGE) {
                stopCharge();
            } else {
                startCharge();
            }
            ed.putInt(GlobalVariableApp.CHARGE_PREF_EXTRA, GlobalVariableApp.CHARGE_PREF_NONE);
            ed.commit();
            return;
        }
        if (level > HIGH_BATT_LEVEL) {
            if (chargeStatus != GlobalVariableApp.STATUS_DISCHARGE) {
                ed.putInt(GlobalVariableApp.CHARGE_PREF, GlobalVariableApp.STATUS_DISCHARGE);
                ed.commit();
                stopCharge();
                return;
            }
        } else if (level < LOW_BATT_LEVEL) {
            if (chargeStatus != GlobalVariableApp.STATUS_CHARGE) {
                ed.putInt(GlobalVariableApp.CHARGE_PREF, GlobalVariableApp.STATUS_CHARGE);
                ed.commit();
                startCharge();
                return;
            }
        } else if (chargeStatus == GlobalVariableApp.STATUS_NONE) {
            ed.putInt(GlobalVariableApp.CHARGE_PREF, GlobalVariableApp.STATUS_CHARGE);
            ed.commit();
            startCharge();
        }
    }


    /**
     * The native return codes are ignored by both wrappers.
     */
    private void startCharge()
    {
        GlobalVariableApp.log_dd(TAG,"startCharge");
        StartCharger();
    }

    private void stopCharge()
    {
        GlobalVariableApp.log_dd(TAG,"stopCharge");
        StopCharger();
    }

    /**
     * Because ACTION_BATTERY_CHANGED is sticky, registering delivers the current battery intent at
     * once, so the control logic runs as soon as the service is created.
     */
    private void registerChargeReceiver()
    {
	    Log.d(TAG, "registerChargeReceiver  enter");
	    GlobalVariableApp.log_dd(TAG,"registerChargeReceiver");
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mReceiver,mFilter);
    }
    private void unregisterChargeReceiver()
    {
        Log.d(TAG, "unregisterChargeReceiver  mReceiver = "+mReceiver);
        GlobalVariableApp.log_dd(TAG,"unregisterChargeReceiver, mReceiver = "+mReceiver);
        if(mReceiver != null) {
	        unregisterReceiver(mReceiver);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent,Service.START_STICKY,startId);
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate enter");
         GlobalVariableApp.log_dd(TAG,"onCreate");
        super.onCreate();
        registerChargeReceiver();
        mContext = getApplicationContext();
    }

    /** Resumes charging, and records it, before the receiver is dropped. */
    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy enter");
        GlobalVariableApp.log_dd(TAG,"onDestroy");
        super.onDestroy();
        // The commit is synchronous, so the charge phase is stored before charging starts; on the
        // next run, the two-argument control stays in charge until status reports full.
        getSharedPreferences("runintest_pref", Context.MODE_PRIVATE).edit().putInt(GlobalVariableApp.CHARGE_PREF, GlobalVariableApp.STATUS_CHARGE).commit();
        startCharge();
        unregisterChargeReceiver();
    }
}
