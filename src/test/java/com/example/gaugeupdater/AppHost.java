/*
 * Builds the launcher activity from the package manager's launch intent and can follow the more
 * button into MainActivity_plus. It then polls the main looper every 50 ms, printing only changes
 * to the tv_ip text and every new toast.
 */
package com.example.gaugeupdater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here: the manifest's launcher activity, or with
 * -Dapp.more=true the screen its "more" button opens. It runs for -Dapp.seconds (300), printing
 * the status line and each toast, while a device (stubs/device) connects to it.
 * Not a test: run it with mvn -B test -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is looked up by name from the intent's component, so the host follows
        // whatever the manifest names.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        if (Boolean.getBoolean("app.more")) {
            activity.findViewById(R.id.imgV_bttn_more).performClick();
            // The intent the click started is reused, so any extras reach the new activity.
            Intent more = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(MainActivity_plus.class, more).setup().get();
        }
        TextView status = activity.findViewById(R.id.tv_ip);
        String shownStatus = "";
        long end = System.currentTimeMillis() + Long.getLong("app.seconds", 300) * 1000;
        while (System.currentTimeMillis() < end) {
            // Main-thread work posted by other threads runs only when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (!shownStatus.equals(status.getText().toString())) {
                shownStatus = status.getText().toString();
                System.out.println("[" + activity.getLocalClassName() + "] " + shownStatus);
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
                // Reset after printing, so each toast is printed once and not on every pass.
                ShadowToast.reset();
            }
            Thread.sleep(50);
        }
    }
}
