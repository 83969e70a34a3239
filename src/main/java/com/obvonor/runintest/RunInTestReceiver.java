/*
 * Listens for the telephony secret-code broadcast and opens RunInTestActivity in a new task. The
 * launch mode is chosen by which of three fixed code URIs arrived: one for the default auto mode,
 * one for manual selection with no mode extra, and one for quick test, which also sets the global
 * quick-test flag.
 */
package com.obvonor.runintest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class RunInTestReceiver extends BroadcastReceiver{
	
	private static final String TAG = "SECRET_CODE";
	
	/**
	 * The URIs are compared whole with equals, so only an exact code matches, even though the
	 * longer codes begin with the shorter one.
	 */
	private final Uri mEmUri=Uri.parse("android_secret_code://123698745");
	private final Uri selectUri=Uri.parse("android_secret_code://1236987451");
	private final Uri quicktestUri=Uri.parse("android_secret_code://12369874588");
	
    public void onReceive(Context context, Intent intent) {
        // Other actions, and code URIs that match none of the three, are ignored.
        if ("android.provider.Telephony.SECRET_CODE".equals(intent.getAction())) {
            Uri uri = intent.getData();
            if(uri.equals(mEmUri)){

                Intent i = new Intent(context,RunInTestActivity.class);
                // NEW_TASK is needed because a receiver's context is not an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(GlobalVariableApp.START_DEFAULT_MODE, GlobalVariableApp.DEFAULT_MODE);
                context.startActivity(i);
            }else if(uri.equals(selectUri)){
            	Intent i = new Intent(context,RunInTestActivity.class);
            	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	context.startActivity(i);
            }else if(uri.equals(quicktestUri)) {
                // The flag is set to true just before the toast, so the toast always picks the
                // "open" text.
                GlobalVariableApp.mIsQuickTest = true;
                GlobalVariableApp.log_dd("RunInTestReceiver, setQuickTest flag = "+GlobalVariableApp.mIsQuickTest);
                Toast.makeText(context, GlobalVariableApp.mIsQuickTest?R.string.quick_test_open:R.string.quick_test_close, Toast.LENGTH_SHORT).show();
                Intent i = new Intent(context,RunInTestActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(GlobalVariableApp.START_DEFAULT_MODE, GlobalVariableApp.QUICKTEST_DEFAULT_MODE);
                context.startActivity(i);
            }
        }
    }
}
