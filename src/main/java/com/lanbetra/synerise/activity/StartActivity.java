/*
 * Runs once at launch and hands over. The service starts first, a given url is opened in a viewer,
 * then the next screen is chosen from the stored login and the config. finish removes this
 * activity from the back stack, so Back never returns to it.
 */
package com.lanbetra.synerise.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.DataFunction.LoginFunction;
import com.lanbetra.synerise.services.BeaconService;

/**
 * Starts the beacon service, opens a beacon's page from the "url" extra, then the screen after
 * login when a login is stored, or NoLoginActivity.
 */
public class StartActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, BeaconService.class));

        String url = getIntent().getStringExtra("url");
        if (url != null && !url.equals("")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        Class<?> next = NoLoginActivity.class;
        if (new LoginFunction(this).checkUserLogin()) {
            // activity_after_login must hold a fully qualified class name. Empty keeps
            // ObjectLocationActivity, and an unknown name is logged and falls back to it as well.
            String activityName = ((Application) getApplication()).getConfigValue("activity_after_login", "");
            next = ObjectLocationActivity.class;
            if (!activityName.equals("")) {
                try {
                    next = Class.forName(activityName);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        startActivity(new Intent(this, next));
        finish();
    }
}
