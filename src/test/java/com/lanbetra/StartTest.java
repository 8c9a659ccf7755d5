/*
 * Follows the app's launch: SplashActivity is built, StartActivity is built from the intent the
 * splash starts, and each test checks where StartActivity goes next, with and without a stored
 * login.
 */
package com.lanbetra;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.lanbetra.gr.products.MainViewActivity;
import com.lanbetra.synerise.activity.NoLoginActivity;
import com.lanbetra.synerise.activity.SplashActivity;
import com.lanbetra.synerise.activity.StartActivity;
import com.lanbetra.synerise.services.BeaconService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class StartTest extends HostTest {

    private static StartActivity launch(Intent launcher) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Advances the main looper's clock by one second, running tasks posted within it, so the
        // splash has started its next screen before it is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent start = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // StartActivity gets exactly the intent the splash started, with whatever extras the
        // splash put on it.
        return Robolectric.buildActivity(StartActivity.class, start).setup().get();
    }

    @Test
    public void launchWithoutLoginOpensNoLoginAndStartsBeacons() {
        StartActivity start = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(BeaconService.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(NoLoginActivity.class.getName(), started(start));
    }

    @Test
    public void launchWithStoredLoginAndBeaconUrlOpensPageAndHome() throws Exception {
        storeLogin("anna.nowak@example.com", "haslo123");
        StartActivity start = launch(new Intent().putExtra("url", "https://example.com/promocje/centrum").putExtra("minor", 1));
        // The home screen is expected before the view of the beacon url, in that order.
        assertEquals(MainViewActivity.class.getName(), started(start));
        assertEquals(Intent.ACTION_VIEW + " https://example.com/promocje/centrum", started(start));
    }
}
