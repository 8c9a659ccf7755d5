/*
 * Runs the Gino Club menu screen. On creation it asks LoginFunction whether login data is stored.
 * If so, it logs in again with the remembered data, and communicationListenerObject hides the
 * loader on success or sends the user to NoLoginActivity on error. If no login is stored, it goes
 * straight to NoLoginActivity. The menu buttons open the member data or club card screens, or log
 * out, which blanks the stored user and club preferences, closes any Facebook session and finishes
 * the screen.
 */
package com.lanbetra.gr.ginoclub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.Session;
import com.lanbetra.gr.GAHelpers;
import com.lanbetra.gr.R;
import com.lanbetra.synerise.DataFunction.DataFunctionListener;
import com.lanbetra.synerise.DataFunction.LoginFunction;
import com.lanbetra.synerise.activity.NoLoginActivity;
import com.lanbetra.synerise.user.data.UserPreferences;

/**
 * Class made for menu for Gino Club
 *
 */
public class StartGinoClubActivities extends Activity implements
        View.OnClickListener {

    /**
     * Callbacks from the remembered-user login started in checkUserLogin. The field is initialised
     * with the instance, so it already exists when onCreate hands it to LoginFunction.
     */
    private DataFunctionListener communicationListenerObject = new DataFunctionListener() {

        @Override
        public void noConnection() {

        }

        @Override
        public void successLoadData() {

            // The loader stays visible until the remembered login succeeds.
            findViewById(R.id.loader).setVisibility(View.INVISIBLE);

        }

        @Override
        public void errorLoadData(String err_message) {
            // A failed login leaves this menu and opens the no-login screen instead.
            userNoLogin();
        }

    };

    /** On create of class */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gino_club_menu);
        // The check starts before the buttons get listeners. If it redirects, finish only takes
        // effect after onCreate returns, so the listeners are still attached.
        checkUserLogin();

        findViewById(R.id.my_data).setOnClickListener(this);
        findViewById(R.id.card_club).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);

    }

    /**
     * Calling finish after starting NoLoginActivity takes this menu off the back stack, so
     * pressing back does not return to it without a login.
     */
    private void userNoLogin() {
        Intent intent = new Intent(StartGinoClubActivities.this,
                NoLoginActivity.class);
        startActivity(intent);
        finish();

    }

    protected void checkUserLogin() {
        LoginFunction loginFunction = new LoginFunction(
                StartGinoClubActivities.this);
        // True if the user is logged in
        if (loginFunction.checkUserLogin()) {

            // The listener must be set before loginRememberUser runs so that its result reaches
            // the callbacks above.
            loginFunction.setDataFunctionListener(communicationListenerObject);
            // Try login user with given data from settings
            loginFunction.loginRememberUser();

        } else {

            // No stored login means the same redirect as a failed login.
            userNoLogin();
        }
    }

    private void logoutUser() {
        // Logout user
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        UserPreferences prefs = new UserPreferences(StartGinoClubActivities.this);
        prefs.clearAllUserData();
        finish();
    }

    /**
     * Blanks each stored field by writing an empty string (0 for the mailing flag), then closes any
     * Facebook session.
     */
    private void logout() {

        UserPreferences pref = new UserPreferences(StartGinoClubActivities.this);
        pref.addUserPreferences(UserPreferences.USER_LOGIN_TOKEN, "");
        pref.addUserPreferences(UserPreferences.USER_EMAIL, "");
        pref.addUserPreferences(
                UserPreferences.USER_CONNECT_FACEBOOK_PREF, "");
        pref.addUserPreferences(UserPreferences.USER_FAMILY_NAME, "");
        pref.addUserPreferences(UserPreferences.USER_FIRST_NAME, "");

        // The Gino Club member fields are kept in the same UserPreferences store, so they are
        // blanked too.
        pref.addUserPreferences(
                GinoClubFunction.CASH_BACK_VALUE, "");
        pref.addUserPreferences(
                GinoClubFunction.FIRST_NAME, "");
        pref.addUserPreferences(
                GinoClubFunction.LAST_NAME, "");
        pref.addUserPreferences(
                GinoClubFunction.USER_EMAIL, "");
        pref.addUserPreferences(
                GinoClubFunction.BIRTH_DAY, "");
        // The mailing flag is written as an int, so it is reset with 0 rather than an empty
        // string.
        pref.addUserPreferences(
                GinoClubFunction.MAILING_ENABLED, 0);
        pref.addUserPreferences(
                GinoClubFunction.CASH_BACK_EXPDATE, "");
        pref.addUserPreferences(
                GinoClubFunction.ADDRESS_STREET, "");
        pref.addUserPreferences(
                GinoClubFunction.ADDRESS_POST_CODE, "");
        pref.addUserPreferences(
                GinoClubFunction.ADDRESS_CITY, "");
        pref.addUserPreferences(
                GinoClubFunction.CARD_NUMBER, "");
        pref.addUserPreferences(
                GinoClubFunction.CARD_TYPE, "");
        pref.addUserPreferences(
                GinoClubFunction.ISSUE_DATE, "");
        pref.addUserPreferences(
                GinoClubFunction.USER_PHONE_NUMBER, "");
        pref.addUserPreferences(
                GinoClubFunction.CASH_BACK_DESC, "");

        Session session = Session.getActiveSession();

        if (session != null) {

            session.closeAndClearTokenInformation();
            session.close();
        } else {

            // With no active session, a session cached on disk is opened only so that its token
            // can be cleared as well.
            session = Session.openActiveSessionFromCache(this);

            if (session != null) {
                session.closeAndClearTokenInformation();
                session.close();
            }

        }
        // Finishing returns the user to the previous screen, now without any login data.
        finish();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen under its fixed name each time it becomes visible.
        GAHelpers.startActivity(StartGinoClubActivities.this, "Klub Gino Rossi");

    }

    @Override
    public void onClick(View v) {
        // Stays null for unknown ids, so nothing is started.
        Class activity = null;
        switch (v.getId()) {
            case R.id.my_data:
                activity = GinoClubData.class;
                break;
            case R.id.card_club:
                activity = ClubCardActivity.class;
                break;
            case R.id.logout:
                logout();
                // Logout has already finished the activity, so no intent is built.
                return;
            default:
                break;
        }
        if (activity != null) {
            Intent intent = new Intent(StartGinoClubActivities.this,
                    activity);
            startActivity(intent);
        }
    }
}
