/*
 * Entry screen for users who are not signed in. It offers quick registration by email alone,
 * Facebook login, links to the login and full registration screens, and rules and privacy pages
 * whose URLs come from the app config. Quick registration and Facebook login share one listener,
 * whose success path stores the account data and then opens the post-login screen named in the
 * config, falling back to ObjectLocationActivity. When LoginActivity or RegisterViaEmailActivity
 * was started for a result and returns RESULT_OK, onActivityResult opens that same post-login
 * screen.
 */
package com.lanbetra.synerise.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.DataFunction.LoginFunction;
import com.lanbetra.synerise.DataFunction.RegisterFunction;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Response;
import com.lanbetra.synerise.forms.Validators;
import com.lanbetra.synerise.interfaces.SpecialUserData;
import com.lanbetra.synerise.user.data.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class NoLoginActivity extends Activity implements View.OnClickListener {

    /**
     * Replaced by a new instance on each valid registration attempt.
     */
    private RegisterFunction registerFunction;
    /**
     * Request code shared by goLogin and register; it only has to match the check in
     * onActivityResult.
     */
    private static final int REQUEST_REGISTER = 258;
    private UiLifecycleHelper lifecycleHelper;
    private SpecialUserData specialUserData;

    protected CommunicationListenerInterface registerComunicationListener = new CommunicationListenerInterface() {
        @Override
        public void SuccessLoadData(Response response) {
            findViewById(R.id.loader).setVisibility(View.INVISIBLE);
            loginSuccess(response.getJsonResponse());
        }

        @Override
        public void ErrorLoadData(Response response) {
            findViewById(R.id.loader).setVisibility(View.INVISIBLE);
            // Logs only the response code. The message and title start as a generic server error.
            Log.i("REGISTER ERROR", "" + response.getResponseCode());
            String errorMessage = "Niestety nie udało się teraz połączyć z serwerm, proszę spróbować za chwilę ponownie";
            String title = "Błąd serwera";
            // Starts empty rather than null, so a body without a status key (getString throws and
            // is caught below) still reaches the equals check and gets the generic message; only
            // email_used_in_other_account switches the title and text to point the user to login.
            String status = "";
            try {
                status = response.getJsonResponse().getString("status");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (status.equals("email_used_in_other_account")){
                title = "Email zajęty";
                errorMessage = "Klient o takim adresie email jest już zarejestrowany, skorzystaj z opcji zaloguj";
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(NoLoginActivity.this);
            alertDialog.setMessage(errorMessage);
            alertDialog.setTitle(title);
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
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(NoLoginActivity.this);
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

    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
            onSessionStateChange(session, sessionState, e);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the exact value new_no_login_activity selects the alternate layout; an empty or any
        // other value uses no_login_activity. Both layouts must contain every view id this class
        // looks up.
        String layoutName = ((Application) getApplicationContext()).getConfigValue("no_login_layout_activity", "");

        if ( layoutName.equals("new_no_login_activity") )
        {
            setContentView(R.layout.new_no_login_activity);
        }
        else
        {
            setContentView(R.layout.no_login_activity);
        }

        // The helper is created after setContentView and before the listeners; its lifecycle
        // counterparts are forwarded in onResume, onPause, onDestroy, onSaveInstanceState and
        // onActivityResult.
        lifecycleHelper = new UiLifecycleHelper(this, callback);
        lifecycleHelper.onCreate(savedInstanceState);
        loadListeners();

        loadDataFromConfig();
    }

    /**
     * Loads the hook the same way as LoginActivity: a configured class that is missing, cannot be
     * built or is not a SpecialUserData leaves the hook null.
     */
    protected void loadDataFromConfig() {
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
     * Only the email field gets a listener in code; the buttons handled in onClick are not
     * registered anywhere in this class.
     */
    protected void loadListeners() {
        ((EditText) findViewById(R.id.register_email)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's done action submits, and returning true consumes it; other
                // actions return false so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startRegister();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view){
        switch(view.getId()) {
            // These cases start screens with plain startActivity, so their outcome never reaches
            // the REQUEST_REGISTER branch of onActivityResult; unlisted ids do nothing.
            case R.id.go_to_login:
                Intent intent = new Intent(NoLoginActivity.this, LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.register_via_email:
                Intent registerViaEmail = new Intent(NoLoginActivity.this, RegisterViaEmailActivity.class);
                startActivity(registerViaEmail);
                break;
            case R.id.rules:
                Intent rulesIntent = new Intent(Intent.ACTION_VIEW);
                rulesIntent.setData(Uri.parse(((Application) getApplicationContext()).getConfigValue("rules_url", "")));
                startActivity(rulesIntent);
                break;
            case R.id.privacy_policy:
                Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW);
                privacyPolicyIntent.setData(Uri.parse(((Application) getApplicationContext()).getConfigValue("privacy_url", "")));
                startActivity(privacyPolicyIntent);
                break;
        }
    }

    /**
     * Takes a single View, the signature a layout's onClick attribute needs. Unlike the
     * go_to_login case, it waits for a result, so a successful login leads on to the post-login
     * screen.
     */
    public void goLogin(View view) {
        Intent intent = new Intent(NoLoginActivity.this, LoginActivity.class);
        startActivityForResult(intent, REQUEST_REGISTER);
    }

    public void register(View view) {
        Intent intent = new Intent(NoLoginActivity.this, RegisterViaEmailActivity.class);
        startActivityForResult(intent, REQUEST_REGISTER);
    }

    protected void startRegister() {
        String email = ((EditText)findViewById(R.id.register_email)).getText().toString();
        // Only the email is collected; invalid input sends nothing and marks the field. The loader
        // is shown before the request, so it is visible while the callbacks are pending.
        if (Validators.validEmail(email)){
            registerFunction = new RegisterFunction(this);
            registerFunction.setRegisterListener(registerComunicationListener);
            findViewById(R.id.loader).setVisibility(View.VISIBLE);
            registerFunction.runRegisterUser(email);
        } else {
            ((EditText)findViewById(R.id.register_email)).setError(getString(R.string.incorrect_email));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleHelper.onDestroy();
    }

    /**
     * Reads the same shape as LoginActivity.loginSuccess, but guid is not stored here. Any JSON or
     * class-loading failure skips navigation and finish, leaving this screen open.
     */
    protected void loginSuccess(JSONObject registerData) {
        UserPreferences userPreferences = new UserPreferences(this);
        try {
            JSONObject userObject = registerData.getJSONObject("user_data");
            userPreferences.addUserPreferences(UserPreferences.USER_LOGIN_TOKEN, registerData.getString("login_token"));
            userPreferences.addUserPreferences(UserPreferences.USER_FAMILY_NAME, userObject.getString("lastname"));
            userPreferences.addUserPreferences(UserPreferences.USER_FIRST_NAME, userObject.getString("firstname"));
            userPreferences.addUserPreferences(UserPreferences.USER_EMAIL, userObject.getString("email"));
            if (specialUserData != null){
                specialUserData.setSpecialUserData(registerData, this);
            }
            // Stores the server's facebook_connect value when present, so 0 stays 0; when it is
            // absent, 1 is stored.
            if (userObject.has("facebook_connect")) {
                userPreferences.addUserPreferences(UserPreferences.USER_CONNECT_FACEBOOK_PREF, userObject.getInt("facebook_connect"));
            }else{
                userPreferences.addUserPreferences(UserPreferences.USER_CONNECT_FACEBOOK_PREF, 1);
            }
            // An empty config value opens ObjectLocationActivity. Otherwise the named class is
            // instantiated only to get its Class for the intent, so it needs a public no-argument
            // constructor. finish then removes this screen from the back stack.
            String activityName = ((Application) getApplication()).getConfigValue("activity_after_login", "");
            if (activityName.equals("")) {
                Intent intent = new Intent(NoLoginActivity.this, ObjectLocationActivity.class);
                startActivity(intent);
            } else {
                Object newActivity = Class.forName(activityName).newInstance();
                Intent intent = new Intent(this, newActivity.getClass());
                startActivity(intent);
            }
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        lifecycleHelper.onActivityResult(requestCode, resultCode, data);

        // Runs on every result, including those of LoginActivity and RegisterViaEmailActivity, so
        // an open or cached Facebook session triggers a server login here as well.
        Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
            session = Session.openActiveSessionFromCache(this);
        }
        if (session != null) {

            if (session.isOpened()) {
                LoginFunction loginFunction = new LoginFunction(this);
                loginFunction.setListenerInterface(registerComunicationListener);
                // The result goes to the registration listener, so a successful Facebook login
                // ends in loginSuccess and the post-login screen.
                findViewById(R.id.loader).setVisibility(View.VISIBLE);
                loginFunction.loginViaFacebook(session.getAccessToken());
            }
        }
        // RESULT_OK is what LoginActivity and RegisterViaEmailActivity set on success.
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {
            // The child screen has already stored the user data; this branch only navigates, with
            // the same config fallback as loginSuccess.
            String activityName = ((Application) getApplication()).getConfigValue("activity_after_login", "");
            if (activityName.equals("")) {
                Intent intent = new Intent(NoLoginActivity.this, ObjectLocationActivity.class);
                startActivity(intent);
            } else {
                try {
                    Object newActivity = Class.forName(activityName).newInstance();
                    Intent intent = new Intent(this, newActivity.getClass());
                    startActivity(intent);
                    finish();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Empty; Facebook results are read from the active session in onActivityResult instead.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    }
}
