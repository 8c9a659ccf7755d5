/*
 * Collects an email and two password entries, hands them to RegisterFunction for checking and
 * sending, and reacts to the outcome. registerUser shows the loader and marks the failing field
 * from the returned code. When no error code comes back, the loader stays visible until one of
 * registerListener's callbacks hides it. On success the listener stores the login token and user
 * details in UserPreferences, returns RESULT_OK to the caller and closes the activity; on failure
 * it shows a dialog.
 */
package com.lanbetra.synerise.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.lanbetra.synerise.DataFunction.RegisterFunction;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Response;
import com.lanbetra.synerise.user.data.UserPreferences;
import com.lanbetra.synerise.widgets.SyneriseEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterViaEmailActivity extends Activity implements View.OnClickListener {

	/**
	 * Created in onCreate and given registerListener there, so registerUser can only run after
	 * onCreate; its outcome arrives through that listener.
	 */
	private RegisterFunction registerFunction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_via_email_activity_layout);

		registerFunction = new RegisterFunction(this);
		registerFunction.setRegisterListener(registerListener);

		findViewById(R.id.sign_in).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.sign_in:
				registerUser();
			break;
		}
	}

	protected void registerUser() {
		// Shown before validation starts; each error branch below hides it again.
		findViewById(R.id.loader).setVisibility(View.VISIBLE);
		SyneriseEditText email = (SyneriseEditText)findViewById(R.id.register_email);
		SyneriseEditText password = (SyneriseEditText)findViewById(R.id.password_field);
		SyneriseEditText passwordRepeat = (SyneriseEditText)findViewById(R.id.repeat_password);
		
		// Clears errors left from a previous attempt, so only the current failure is marked.
		email.setError(null);
		password.setError(null);
		passwordRepeat.setError(null);
		
		String emailValue = email.getText().toString();
		String passwordValue = password.getText().toString();
		String repeatPasswordValue = passwordRepeat.getText().toString();
		
		// Each error code marks its own field. ERROR_NO adds no error here.
		int result = registerFunction.registerUserViaEmail(emailValue, passwordValue, repeatPasswordValue);
		switch (result) {
		case RegisterFunction.ERROR_EMPTY_PASSWORD:
			password.setError(getString(R.string.error_password));
			findViewById(R.id.loader).setVisibility(View.INVISIBLE);
			break;
		case RegisterFunction.ERROR_PASSWORD_NOT_EQ_REPEAT:
			passwordRepeat.setError(getString(R.string.error_repeat_password));
			findViewById(R.id.loader).setVisibility(View.INVISIBLE);
			break;
		case RegisterFunction.ERROR_EMAIL:
			email.setError(getString(R.string.error_email));
			findViewById(R.id.loader).setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	/**
	 * A field initializer, so it already exists when onCreate passes it to registerFunction.
	 */
	private CommunicationListenerInterface registerListener = new CommunicationListenerInterface() {
		@Override
		public void SuccessLoadData(Response response) {
			findViewById(R.id.loader).setVisibility(View.INVISIBLE);
			UserPreferences prefs = new UserPreferences(RegisterViaEmailActivity.this);
			JSONObject registerData = response.getJsonResponse();
			JSONObject userData;
			try {
				// user_data is read first, so a response without it throws before any preference
				// is written. A later missing key leaves the values saved so far in place, and the
				// activity stays open with the loader hidden.
				userData = registerData.getJSONObject("user_data");
				prefs.addUserPreferences(UserPreferences.USER_LOGIN_TOKEN, registerData.getString("login_token"));
				prefs.addUserPreferences(UserPreferences.USER_FAMILY_NAME, userData.getString("lastname"));
				prefs.addUserPreferences(UserPreferences.USER_FIRST_NAME, userData.getString("firstname"));
				prefs.addUserPreferences(UserPreferences.USER_EMAIL, userData.getString("email"));
				// Without a facebook_connect key, the stored flag defaults to 1.
				if( userData.has("facebook_connect") ) {
					prefs.addUserPreferences(UserPreferences.USER_CONNECT_FACEBOOK_PREF, userData.getInt("facebook_connect"));
				} else {
					prefs.addUserPreferences(UserPreferences.USER_CONNECT_FACEBOOK_PREF, 1);
				}
				// Reports success to the activity that started this one before closing.
				setResult(Activity.RESULT_OK);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void NoConnection() {
			findViewById(R.id.loader).setVisibility(View.INVISIBLE);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(RegisterViaEmailActivity.this);
			alertDialog.setMessage("Sprawdź swoje połączenie z siecią");
			alertDialog.setTitle("Brak połączenia");
			alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		}
		
		@Override
		public void ErrorLoadData(Response response) {
			String message = "Niestety nie udało się teraz połączyć z serwerm, proszę spróbować za chwilę ponownie";
			String title = "Błąd serwera";
			// Starts as an empty string rather than null, so the equals check below still works
			// when the status key is missing.
			String status = "";
			try {
				status = response.getJsonResponse().getString("status");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Only this status gets its own title and message; any other status, or none, keeps
			// the generic server error text.
			if( status.equals("email_used_in_other_account") ) {
				title = "Email zajęty";
				message = "Klient o takim adresie email jest już zarejestrowany, skorzystaj z opcji zaloguj";
			}

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(RegisterViaEmailActivity.this);
			alertDialog.setMessage(message);
			alertDialog.setTitle(title);
			alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
			findViewById(R.id.loader).setVisibility(View.INVISIBLE);
		}
	};

}
