package com.obvonor.runintest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = "AlarmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the sleep-alarm action is handled. A missing SOFTWARE_STEP extra reads as 0 and
        // falls to the empty default.
        if("com.obvonor.runintest.sleepalarm".equals(intent.getAction())) {
            int step = intent.getIntExtra("SOFTWARE_STEP", 0);
            GlobalVariableApp.log_dd(TAG, "onReceive, step = " + step);
            Log.d(TAG, "onReceive, step = " + step);
            // Each alarm step opens the next screen with step + 1; for example, step 5 starts
            // DeviceTestActivity with 6. Step 13 only ends the software test.
            switch(step) {
                case 5:
                case 9:
                case 11:{
                    Intent activityIntent = new Intent(context, DeviceTestActivity.class);
                    activityIntent.putExtra("SOFTWARE_STEP", step + 1);
                    // The receiver context is not an Activity, so startActivity needs a new task
                    // here or it throws.
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activityIntent);
                }break;
                case 3: {
                    Intent activityIntent = new Intent(context, Audio_Test.class);
                    activityIntent.putExtra("SOFTWARE_STEP", step + 1);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activityIntent);
                }break;
                case 7: {
                    Intent activityIntent = new Intent(context, LcdActivity.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityIntent.putExtra("SOFTWARE_STEP", step + 1);
                    context.startActivity(activityIntent);
                }break;
                case 13:
                    GlobalVariableApp.mEndSoftWareTest = true;
                    break;
                default:{
                }break;
            }
        }
    }
}
