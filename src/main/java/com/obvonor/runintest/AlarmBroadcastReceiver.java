/*
 * Routes each software-test alarm broadcast to the screen for the next step. It reads the step
 * number from the intent and starts the matching activity with step + 1, so that screen knows
 * where the sequence stands. On the final sleep step it only raises the global end flag.
 * Broadcasts with any other action, and steps that match no case, are ignored.
 */
package com.obvonor.runintest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = "AlarmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(GlobalVariableApp.TEST_SOFTWARE_DEVICE_ACTION.equals(intent.getAction())) {
            // A missing extra yields 0, which reaches a case only if one of the step constants
            // equals 0; otherwise it falls to the empty default.
            int step = intent.getIntExtra(GlobalVariableApp.SOFTWARE_TEST_STEP, 0);
            GlobalVariableApp.log_dd(TAG, "onReceive, step = " + step);
            Log.d(TAG, "onReceive, step = " + step);
            switch(step) {
                case GlobalVariableApp.TEST_SOFTWARE_SLEEP2:
                case GlobalVariableApp.TEST_SOFTWARE_SLEEP4:
                case GlobalVariableApp.TEST_SOFTWARE_SLEEP5:{
                    Intent activityIntent = new Intent(context, DeviceTestActivity.class);
                    activityIntent.putExtra(GlobalVariableApp.SOFTWARE_TEST_STEP, step + 1);
                    // A receiver's context is not an activity, so Android needs
                    // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activityIntent);
                }break;
                case GlobalVariableApp.TEST_SOFTWARE_SLEEP1: {
                    Intent activityIntent = new Intent(context, Audio_Test.class);
                    activityIntent.putExtra(GlobalVariableApp.SOFTWARE_TEST_STEP, step + 1);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activityIntent);
                }break;
                case GlobalVariableApp.TEST_SOFTWARE_SLEEP3: {
                    Intent activityIntent = new Intent(context, LcdActivity.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityIntent.putExtra(GlobalVariableApp.SOFTWARE_TEST_STEP, step + 1);
                    context.startActivity(activityIntent);
                }break;
                case GlobalVariableApp.TEST_SOFTWARE_SLEEP6:
                    GlobalVariableApp.mEndSoftWareTest = true;
                    break;
                default:{
                }break;
            }
        }
    }
}
