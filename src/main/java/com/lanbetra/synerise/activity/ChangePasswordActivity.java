/*
 * Lets a signed-in user change the password. A save click reads three fields and validates them
 * locally. Only if every check passes does it hand the new and old password to LoginFunction with
 * the shared listener and show a loader. Each of the listener's three callbacks hides the loader
 * again and reports the outcome: a toast on success, an alert whose text depends on the server's
 * status field on error, and a network alert when there is no connection.
 */
package com.lanbetra.synerise.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.synerise.DataFunction.LoginFunction;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Response;

import org.json.JSONException;

public class ChangePasswordActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTypefaces();
    }

    /**
     * Setujemy typy czcionek dla wszystkich elementów
     */
    private void setTypefaces() {
        Typeface typefaceBlack = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Black.otf");
        Typeface typefaceBook = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Book.otf");

        ((TextView) findViewById(R.id.textTitle)).setTypeface(typefaceBlack);
        ((EditText) findViewById(R.id.editPassword)).setTypeface(typefaceBook);
        ((EditText) findViewById(R.id.editPasswordConfirmation)).setTypeface(typefaceBook);
        ((Button) findViewById(R.id.buttonSave)).setTypeface(typefaceBlack);
    }

    @Override
    public void onClick(View view) {

        // Only the save button is handled; any other view that routes its clicks here falls
        // through to the empty default.
        switch (view.getId()) {
            case R.id.buttonSave: {
                startChangePassword();
                break;
            }

            default: {

                break;
            }
        }
    }

    /**
     * Rozpocznij zmiane hasła
     */
    private void startChangePassword() {
        EditText editOldPassword = (EditText) findViewById(R.id.editOldPassword);
        EditText editPassword = (EditText) findViewById(R.id.editPassword);
        EditText editPasswordConfirmation = (EditText) findViewById(R.id.editPasswordConfirmation);

        String oldPassword = editOldPassword.getText().toString();
        String password = editPassword.getText().toString();
        String passwordConfirmation = editPasswordConfirmation.getText().toString();

        // Every check runs even after one fails, so all bad fields get their error marker in a
        // single pass; the flag only decides whether the request is sent.
        boolean validStatus = true;

        // Because of the trim, an old password made only of spaces counts as empty; the value
        // itself is sent untrimmed.
        if (oldPassword.trim().equals(""))
        {
            validStatus = false;
            editOldPassword.setError("Wprowadź poprawne stare hasło");
        }

        if (password.trim().equals(""))
        {
            validStatus = false;
            editPassword.setError("Wprowadź poprawne nowe hasło");
        }

        // Compared without trimming, so "abc" and "abc " do not match; an empty password with an
        // empty confirmation passes here but has already failed the check above.
        if ( ! password.equals(passwordConfirmation) )
        {
            validStatus = false;
            editPasswordConfirmation.setError("Potwierdzenie hasła jest niepoprawne");
        }

        if ( validStatus )
        {
            LoginFunction loginFunction = new LoginFunction(this);
            loginFunction.setListenerInterface(communicationListenerInterface);
            // The new password goes first and the old one second. The loader is shown after the
            // call, and every callback hides it, so it stays visible until one of them runs.
            loginFunction.changePassword(password, oldPassword);
            findViewById(R.id.loader).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Kept as a field so LoginFunction can call back into this activity; each callback looks up
     * views and builds dialogs with the activity as context.
     */
    protected CommunicationListenerInterface communicationListenerInterface = new CommunicationListenerInterface() {
        @Override
        public void SuccessLoadData(Response response) {

            findViewById(R.id.loader).setVisibility(View.INVISIBLE);

            Toast.makeText(ChangePasswordActivity.this, "Has\u0142o zosta\u0142o zmienione.", Toast.LENGTH_LONG).show();

            // Logs the whole response under the tag CPR; the fields stay filled and the activity
            // stays open after success.
            Log.i("CPR", response.toString());
        }

        @Override
        public void ErrorLoadData(Response response) {

            findViewById(R.id.loader).setVisibility(View.INVISIBLE);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangePasswordActivity.this);

            // Stays null when the response has no "status" key. That case, like any status but
            // wrong_old_password, gets the generic message.
            String responseStatus = null;
            try
            {
                // getString throws JSONException when the key is absent; it is caught below, so
                // the dialog is still built and shown.
                responseStatus = response.getJsonResponse().getString("status");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            if ( responseStatus == null )
            {
                alertDialog.setMessage("Nie udało się zmienić hasła");
            }
            else if ( responseStatus.equals("wrong_old_password") ) {
                alertDialog.setMessage("Nie poprawne stare hasło");
            }
            else {
                alertDialog.setMessage("Nie udało się zmienić hasła");
            }

            alertDialog.setTitle("B\u0142\u0105d zmiany has\u0142a");
            alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();
        }

        @Override
        public void NoConnection() {

            findViewById(R.id.loader).setVisibility(View.INVISIBLE);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangePasswordActivity.this);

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
