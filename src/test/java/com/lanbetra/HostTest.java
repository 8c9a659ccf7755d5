/*
 * Base for the Robolectric tests that need the stub API server, which is started before every test
 * and stopped after it, so a test may stop or restart it without affecting the next. The static
 * helpers drive the app from the test thread. waitFor pumps the main looper until background work
 * has landed. storeLogin logs in over HTTP and saves the returned token where UserPreferences
 * keeps it. The small view helpers find views by id, so they need an activity that has been set
 * up.
 */
package com.lanbetra;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanbetra.server.ApiServer;
import com.lanbetra.synerise.user.data.UserPreferences;
import com.lanbetra.synerise.widgets.CustomScrollView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Runs each test under Robolectric with the replacement API server of stubs/server running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    @Before
    public void startServer() throws Exception {
        // Every helper builds its URLs from ApiServer.PORT, so they all reach this instance.
        ApiServer.start(ApiServer.PORT);
    }

    @After
    public void stopServer() {
        // Runs after every test, failed or not, so no server outlives its test.
        ApiServer.stop();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, so slow background threads count against the ten
        // seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the tasks queued for the main thread, such as results posted by
            // background work; without it those results would never arrive and the condition would
            // stay false.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked once before this, so a condition that already holds passes
            // even after the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives background threads, such as a download, time to finish
                // between looper passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The user's earlier login, as the app stores it: the token the server gave.
     */
    public static String storeLogin(String email, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ApiServer.PORT + "/api/user/login").openConnection();
        // setDoOutput makes HttpURLConnection send a POST carrying the form written below.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // The reply must be JSON with a login_token field; if the field is missing, a
        // JSONException fails the test.
        String token = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("login_token");
        // Saved under USER_LOGIN_TOKEN, so activities built afterwards find a logged-in user.
        new UserPreferences(RuntimeEnvironment.getApplication()).addUserPreferences(UserPreferences.USER_LOGIN_TOKEN, token);
        return token;
    }

    public static String stored(String key) {
        // Returns the empty string for a key that was never stored.
        return new UserPreferences(RuntimeEnvironment.getApplication()).getUserString(key, "");
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    public static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A 100 px square scroll view, laid out, over content of this height.
     */
    public static CustomScrollView scrollView(Context context, int contentHeight) {
        CustomScrollView scroll = new CustomScrollView(context);
        View content = new View(context);
        content.setMinimumHeight(contentHeight);
        scroll.addView(content, new FrameLayout.LayoutParams(100, contentHeight));
        // Measuring and laying out at exactly 100 by 100 gives the view a real size, and so a
        // scroll range. Content 1000 tall leaves 900 px to scroll.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 100, 100);
        return scroll;
    }

    public static String started(Activity activity) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        // Returns the class name for an explicit intent, the action and data joined by a space for
        // an implicit one, and null when nothing was started. getNextStartedActivity consumes the
        // intent, so a second call sees the next one.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() + " " + intent.getData() : intent.getComponent().getClassName();
    }
}
