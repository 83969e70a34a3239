package com.obvonor.runintest.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvonor.runintest.RunInTestReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: under Robolectric, with the stand-ins in place, dials the secret code (the property
 * "code") as the dialer does, a SECRET_CODE broadcast to RunInTestReceiver, then prints the
 * visible texts and buttons of the screen that opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandIns.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent code = new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://" + System.getProperty("code", "1236987451")));
        // Sent to RunInTestReceiver alone, whereas the dialer's broadcast reaches every receiver
        // registered for the code.
        code.setComponent(new ComponentName(app, RunInTestReceiver.class));
        app.sendBroadcast(code);
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent opened = shadowOf(app).getNextStartedActivity();
        if (opened == null) {
            System.out.println("No screen opened.");
            return;
        }
        Class<? extends Activity> screen =
                Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, opened).setup();
        Activity activity = controller.get();
        System.out.println("Screen: " + activity.getTitle() + " (" + screen.getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
        controller.pause().stop().destroy();
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText());
        } else if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": (empty) "
                    + ((TextView) view).getHint());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    @After
    public void removeStandIns() {
        StandIns.remove();
    }
}
