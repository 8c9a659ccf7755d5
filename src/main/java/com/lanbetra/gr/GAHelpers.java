/*
 * Sends analytics hits through a tracker built afresh on each call: either a screen view named
 * after the given screen, or an event with category, action and label.
 */
package com.lanbetra.gr;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Reports screens and user events to analytics.
 */
public class GAHelpers {

    public static void startActivity(Context c, String screen) {
        Tracker tracker = getTracker(c);
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void userEvent(Context c, String category, String action, String label) {
        getTracker(c).send(new HitBuilders.EventBuilder(category, action).setLabel(label).build());
    }

    private static Tracker getTracker(Context c) {
        // The app's package name is passed where newTracker takes a tracking id.
        return GoogleAnalytics.getInstance(c).newTracker(c.getPackageName());
    }
}
