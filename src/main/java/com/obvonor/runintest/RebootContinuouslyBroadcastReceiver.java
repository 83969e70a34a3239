/*
 * Resumes a test sequence when a broadcast arrives, choosing what to launch from the test type
 * stored in the runintest_pref preferences. Hardware and software types reopen their test
 * activities, store CHARGE_PREF_REBOOT under CHARGE_PREF_EXTRA and start ChargeServices. The DDR
 * type saves its result, opens the report and resets the stored type.
 */
package com.obvonor.runintest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class RebootContinuouslyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
	SharedPreferences mPrefs = context.getSharedPreferences("runintest_pref", Context.MODE_PRIVATE);
	SharedPreferences.Editor ed = mPrefs.edit();
	// A missing key reads as TEST_TYPE_NONE, in which case nothing is launched.
	int testType = mPrefs.getInt("test_type", GlobalVariableApp.TEST_TYPE_NONE);
	Intent i1;
	if (testType != GlobalVariableApp.TEST_TYPE_NONE) {
	    if (testType == GlobalVariableApp.TEST_TYPE_HARDWARE) {
		i1 = new Intent(context, RebootContinuouslyActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an activity.
		i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i1);
		ed.putInt(GlobalVariableApp.CHARGE_PREF_EXTRA, GlobalVariableApp.CHARGE_PREF_REBOOT);
		ed.commit();
		context.getApplicationContext().startService(new Intent(context, ChargeServices.class));
	    } else if (testType == GlobalVariableApp.TEST_TYPE_SOFTWARE) {
		i1 = new Intent(context, SoftWareTestActivity.class);
		i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i1);
		ed.putInt(GlobalVariableApp.CHARGE_PREF_EXTRA, GlobalVariableApp.CHARGE_PREF_REBOOT);
		ed.commit();
		context.getApplicationContext().startService(new Intent(context, ChargeServices.class));
	    } else if (testType == GlobalVariableApp.TEST_TYPE_DDR) {
		GlobalVariableApp.saveDDRTestResult();
		i1 = new Intent(context, TestReportActivity.class);
		i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i1);
		// Resetting to NONE makes later broadcasts launch nothing until a new type is stored.
		ed.putInt("test_type", GlobalVariableApp.TEST_TYPE_NONE);
		ed.commit();
	    }
	}
    }
}
