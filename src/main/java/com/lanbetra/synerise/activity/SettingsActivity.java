/*
 * Settings screen with About, Change password and Logout buttons set in one custom font. Logout
 * clears local user data and any Facebook session before returning to NoLoginActivity.
 */
package com.lanbetra.synerise.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.user.data.UserPreferences;

public class SettingsActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		setTypefaces();
	}

	private void setTypefaces() {
		// Loaded from the app's assets folder; createFromAsset throws if the font file is not
		// there.
		Typeface gothamBlackTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Black.otf");

		((TextView)findViewById(R.id.textTitle)).setTypeface(gothamBlackTypeface);
		((Button)findViewById(R.id.buttonAbout)).setTypeface(gothamBlackTypeface);
		((Button)findViewById(R.id.buttonChangePassword)).setTypeface(gothamBlackTypeface);
		((Button)findViewById(R.id.buttonLogout)).setTypeface(gothamBlackTypeface);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The action_settings item is consumed without any action; other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.buttonLogout:
				UserPreferences userPreferences = new UserPreferences(this);
				userPreferences.clearAllUserData();
				try {
					// When getActiveSession returns null, the NullPointerException is swallowed so
					// logout still completes.
					Session.getActiveSession().closeAndClearTokenInformation();
				} catch( NullPointerException ex ) { }
				startActivity(new Intent(this, NoLoginActivity.class));
				// Finishing takes settings off the back stack once the user data is cleared.
				finish();
				break;
			case R.id.buttonAbout:
				startActivity(new Intent(this, AboutAppActivity.class));
				break;
			case R.id.buttonChangePassword:
				startActivity(new Intent(this, ChangePasswordActivity.class));
				break;
		}
	}

}
