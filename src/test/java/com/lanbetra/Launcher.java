/*
 * Starts the app as a launcher would and reports where it ends up. It looks up the app's launcher
 * activity through the package manager and builds it. It then follows each explicit activity
 * started in turn, until one starts nothing or starts only an implicit intent. Finally it prints
 * that last activity's class name and the visible texts on its screen. The stub server runs only
 * for this run and is stopped in the finally block, even when a step throws.
 */
package com.lanbetra;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbetra.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a launcher does, with the replacement API server running, and prints the
 * screen it reaches: run with mvn test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        ApiServer.start(ApiServer.PORT);
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // get(0) takes the first match; if the package declares no launcher activity, this
            // throws and the run fails.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
            intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            Activity activity = null;
            // The loop stops at an implicit intent, since there is no class to build, and the last
            // activity built is then the one reported.
            while (intent != null && intent.getComponent() != null) {
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                // One simulated second lets posts delayed by up to a second run, so a screen that
                // moves on after a short delay has done so before its started intent is read.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                intent = Shadows.shadowOf(activity).getNextStartedActivity();
            }
            // activity is never null here: the first intent was made explicit, so the loop body
            // runs at least once.
            StringBuilder screen = new StringBuilder(activity.getClass().getName());
            texts(activity.getWindow().getDecorView(), screen);
            System.out.println(screen);
        } finally {
            ApiServer.stop();
        }
    }

    private static void texts(View view, StringBuilder screen) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Empty text falls back to the hint, so an empty input field prints its placeholder.
            CharSequence text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                screen.append("\n  ").append(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
