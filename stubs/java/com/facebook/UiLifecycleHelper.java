/*
 * Stand-in for the Facebook SDK's lifecycle helper: Facebook sign-in can't be had here, so the
 * activity's lifecycle calls are taken and nothing is done with them.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    /**
     * The callback is never called here; the SDK's helper calls it on session changes.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
