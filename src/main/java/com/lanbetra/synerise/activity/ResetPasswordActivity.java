/*
 * Asks the server to send a new password for an entered email. startRemindPassword runs on a click
 * of the buttonRemind view. It checks that the field is not blank and passes
 * Validators.validEmail, then hides the keyboard, starts LoginFunction.resetPassword with
 * communicationListenerInterface, and shows the loader. The listener callbacks hide the loader and
 * report the outcome with a toast or a dialog.
 */
package com.lanbetra.synerise.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lanbetra.synerise.DataFunction.LoginFunction;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Response;
import com.lanbetra.synerise.forms.Validators;

import org.json.JSONException;

public class ResetPasswordActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch( id ) {
			case R.id.buttonRemind:
				startRemindPassword();
				break;
		}
	}

	/**
	 * The blank check runs before the format check, so whitespace-only text such as "   " gets the
	 * missing-address error, not the invalid-format one. Either error stops the request from being
	 * sent.
	 */
	private void startRemindPassword() {
		EditText editEmail = (EditText) findViewById(R.id.email_field);
		String email = editEmail.getText().toString();

		boolean validStatus = true;

		if( email.trim().equals("") ) {
			validStatus = false;
			editEmail.setError("Podaj adres email");
		} else if ( ! Validators.validEmail(email)) {
			validStatus = false;
			editEmail.setError("niepoprawny adres email");
		}

		if( validStatus ) {

			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);
			// A new LoginFunction is built for each request. The listener is attached before
			// resetPassword is called, so this request's result reaches the callbacks below.
			LoginFunction loginFunction = new LoginFunction(this);
			loginFunction.setListenerInterface(communicationListenerInterface);
			loginFunction.resetPassword(email);

			findViewById(R.id.loader).setVisibility(View.VISIBLE);
		}
	}

	protected CommunicationListenerInterface communicationListenerInterface = new CommunicationListenerInterface() {
		@Override
		public void SuccessLoadData(Response response) {
			findViewById(R.id.loader).setVisibility(View.INVISIBLE);
			((EditText) findViewById(R.id.email_field)).setText("");
			Toast.makeText(ResetPasswordActivity.this, "Nowe hasło zostało wysłane.", Toast.LENGTH_LONG).show();
		}

		@Override
		public void ErrorLoadData(Response response) {
			// Logs the whole response under the RESPONSE tag before its status is examined.
			Log.i("RESPONSE", response.toString());
			findViewById(R.id.loader).setVisibility(View.INVISIBLE);

			// Stays null when the response has no readable status. That case, like any status but
			// already_send, shows the "email not found" dialog.
			String responseStatus = null;
			try {
				responseStatus = response.getJsonResponse().getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (responseStatus == null || !responseStatus.equals("already_send")) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(ResetPasswordActivity.this);
				alertDialog.setMessage("Nie znalezion podanego adresu email");
				alertDialog.setTitle("Błąd przypomnienia hasła");
				alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			} else if( responseStatus.equals("already_send") ) {
				Toast.makeText(ResetPasswordActivity.this, "Nowe hasło zostało wysłane.", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void NoConnection() {
			// Hides the loader, then shows a dialog whose only button dismisses it. The field
			// keeps its text, so the user can send again.
			findViewById(R.id.loader).setVisibility(View.INVISIBLE);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(ResetPasswordActivity.this);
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
	};

}
