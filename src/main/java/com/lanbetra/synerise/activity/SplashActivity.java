/*
 * Shows a splash layout for one second, then opens the activity named by the activity_after_splash
 * config value. It forwards the url and minor extras it received.
 */
package com.lanbetra.synerise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.R;

public class SplashActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Application application = (Application)SplashActivity.this.getApplicationContext();
				String nextActivity = application.getConfigValue("activity_after_splash", "");
				Class<?> nextActivityClass;
				// An empty value, or a name that Class.forName cannot resolve, falls back to
				// StartActivity; forName needs a fully qualified class name.
				if( nextActivity.equals("") ) {
					nextActivityClass = StartActivity.class;
				} else {
					try {
						nextActivityClass = Class.forName(nextActivity);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						nextActivityClass = StartActivity.class;
					}
				}
				Intent intent = new Intent(SplashActivity.this, nextActivityClass);
				intent.putExtra("url",getIntent().getStringExtra("url"));
				// A missing minor extra is forwarded as 0.
				intent.putExtra("minor",getIntent().getIntExtra("minor", 0));
				startActivity(intent);
				// Finishing keeps the splash screen out of the back stack.
				SplashActivity.this.finish();
			}
		}, 1000);
	}

}
