/*
 * Signs a user in by email and password or through a Facebook session, then saves the returned
 * account data and closes with RESULT_OK. Email login validates two fields and sends them through
 * LoginFunction. The Facebook path runs in onActivityResult, where the result is forwarded to
 * UiLifecycleHelper and any open session's access token is sent instead. Both paths share one
 * listener, whose success callback stores the token and profile fields in UserPreferences and,
 * when the app config names a SpecialUserData class, lets that class store extra data.
 */
package com.lanbetra.synerise.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.DataFunction.LoginFunction;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Response;
import com.lanbetra.synerise.forms.Validators;
import com.lanbetra.synerise.interfaces.SpecialUserData;
import com.lanbetra.synerise.user.data.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Created in onCreate with the session callback; it must receive the activity's lifecycle
     * calls forwarded below.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * Optional hook loaded by class name from the app config; it stays null when the key is empty,
     * or when the class is missing, cannot be instantiated or is not a SpecialUserData.
     */
    private SpecialUserData specialUserData;

    protected CommunicationListenerInterface communicationListenerInterface = new CommunicationListenerInterface() {

        @Override
        public void SuccessLoadData(Response response) {
            findViewById(R.id.loader).setVisibility(View.INVISIBLE);
            loginSuccess(response.getJsonResponse());
        }

        @Override
        public void ErrorLoadData(Response response) {
            findViewById(R.id.loader).setVisibility(View.INVISIBLE);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
            // Every error response gets the same bad-credentials message, whether it came from
            // email or Facebook login; the response body is not read.
            alertDialog.setMessage("Nie prawidłowe hasło lub login.");
            alertDialog.setTitle("Błąd logowanie");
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
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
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

    /**
     * Expects login_token at the top level, with lastname, firstname, email and guid inside
     * user_data. Any missing key throws JSONException, which skips the rest: later keys are not
     * saved, no RESULT_OK is set and the activity stays open, though keys written before the
     * failure remain stored.
     */
    protected void loginSuccess(JSONObject data) {
        UserPreferences userPreferences = new UserPreferences(this);
        try {
            JSONObject userObject = data.getJSONObject("user_data");
            userPreferences.addUserPreferences(UserPreferences.USER_LOGIN_TOKEN, data.getString("login_token"));
            userPreferences.addUserPreferences(UserPreferences.USER_FAMILY_NAME, userObject.getString("lastname"));
            userPreferences.addUserPreferences(UserPreferences.USER_FIRST_NAME, userObject.getString("firstname"));
            userPreferences.addUserPreferences(UserPreferences.USER_EMAIL, userObject.getString("email"));
            // Stored as 1 on every successful login here, whichever way the user signed in.
            userPreferences.addUserPreferences(UserPreferences.USER_CONNECT_FACEBOOK_PREF, 1);
            userPreferences.addUserPreferences(UserPreferences.USER_GUID, userObject.getString("guid"));
            if (specialUserData != null){
                specialUserData.setSpecialUserData(data, this);
            }
            // The hook runs first, so its data is already stored when NoLoginActivity sees
            // RESULT_OK.
            setResult(RESULT_OK);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
            onSessionStateChange(session, sessionState, e);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        setListeners();

        // The config value is a fully qualified class name, and newInstance needs a public
        // no-argument constructor; an instance of any other type is dropped, leaving the field
        // null.
        String specialUserDataString = ((Application) getApplication()).getConfigValue("user_data_function", "");
        if (!specialUserDataString.equals("")) {
            try {
                Object objectClass = Class.forName(specialUserDataString).newInstance();
                if (objectClass instanceof SpecialUserData){
                    specialUserData = (SpecialUserData) objectClass;
                }
            } catch (InstantiationException e) {
                specialUserData = null;
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                specialUserData = null;
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                specialUserData = null;
                e.printStackTrace();
            }
        }

    }

    /**
     * Metoda do rejestrowania listenerów
     */
    protected void setListeners() {
        findViewById(R.id.sign_in).setOnClickListener(this);
        findViewById(R.id.go_remind_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.sign_in : startLogin(); break;
            // Started without a request code, so returning from the reset screen does not call
            // onActivityResult.
            case R.id.go_remind_password :
                Intent intent;
                intent = new Intent(LoginActivity.this,ResetPasswordActivity.class);
                startActivity(intent);
                break;
            default: break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Left empty; onActivityResult reads the session directly instead.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    }

    /**
     * Obsługa wyniku aktywności, m.in. logowania przez Facebooka
     * @param requestCode idetyfikator żądania
     * @param resultCode id zwracanego rezultatu
     * @param data dane
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);

        // Falls back to a session reopened from the cached token when the active one is missing or
        // closed; if neither gives an open session, nothing is sent.
        Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
            session = Session.openActiveSessionFromCache(this);
        }
        if (session != null && session.isOpened()) {

            LoginFunction loginFunction = new LoginFunction(this);
            loginFunction.setListenerInterface(communicationListenerInterface);
            loginFunction.loginViaFacebook(session.getAccessToken());

            // Closing and clearing the token after handing it off keeps a later onActivityResult
            // from logging in again with the same session; the outcome arrives through the
            // listener.
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Metoda rozpoczynająca działanie logowania
     */
    protected void startLogin() {
        EditText email = (EditText) findViewById(R.id.email_field);
        EditText password = (EditText) findViewById(R.id.password_field);

        String emailString = email.getText().toString();
        String passwordString = password.getText().toString();

        boolean validStatus = true;

        // Both checks run before the decision, so each invalid field shows its own error; the
        // password is only tested for being blank, and both values are sent untrimmed.
        if ( ! Validators.validEmail(emailString) ){
            validStatus = false;
            email.setError(getString(R.string.incorrect_email));
        }

        if ( passwordString.trim().equals("") ){
            validStatus = false;
            password.setError(getString(R.string.incorrect_password));
        }

        if (validStatus){
            LoginFunction loginFunction = new LoginFunction(this);
            loginFunction.setListenerInterface(communicationListenerInterface);
            loginFunction.loginViaEmail(emailString, passwordString);
            findViewById(R.id.loader).setVisibility(View.VISIBLE);
        }
    }
}
