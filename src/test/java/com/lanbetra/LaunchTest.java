package com.lanbetra;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.lanbetra.synerise.activity.NoLoginActivity;
import com.lanbetra.synerise.activity.SplashActivity;
import com.lanbetra.synerise.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensStartThenNoLogin() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent start = Shadows.shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        StartActivity startActivity = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        Intent next = Shadows.shadowOf(startActivity).getNextStartedActivity();
        assertEquals(NoLoginActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(NoLoginActivity.class, next).setup();
    }
}
