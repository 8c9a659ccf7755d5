/*
 * Drives the account screens through Robolectric against the test API server. It covers login by
 * email and through a Facebook session, registration, email-only sign-up, remembered login, the
 * password reminder, password change and settings. Each test builds real activities, types into
 * fields and clicks buttons with the inherited helpers, then checks stored user preferences,
 * started intents and the dialog or toast text. Offline cases stop ApiServer mid-test and expect
 * the network message.
 */
package com.lanbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.facebook.Session;
import com.lanbetra.gr.R;
import com.lanbetra.gr.ginoclub.GinoClubFunction;
import com.lanbetra.gr.ginoclub.StartGinoClubActivities;
import com.lanbetra.gr.products.MainViewActivity;
import com.lanbetra.server.ApiServer;
import com.lanbetra.synerise.activity.AboutAppActivity;
import com.lanbetra.synerise.activity.ChangePasswordActivity;
import com.lanbetra.synerise.activity.LoginActivity;
import com.lanbetra.synerise.activity.NoLoginActivity;
import com.lanbetra.synerise.activity.RegisterViaEmailActivity;
import com.lanbetra.synerise.activity.ResetPasswordActivity;
import com.lanbetra.synerise.activity.SettingsActivity;
import com.lanbetra.synerise.user.data.UserPreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends HostTest {

    /**
     * Clears the Facebook session after every test, so a token set in one test never reaches the
     * next.
     */
    @After
    public void closeSession() {
        Session.setActiveSession(null);
    }

    /**
     * Reads the latest alert dialog's message, or null when none has been shown, which lets tests
     * poll with waitFor until a server reply opens a dialog.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog == null ? null : Shadows.shadowOf(dialog).getMessage().toString();
    }

    /**
     * Builds and sets up a fresh LoginActivity, fills both fields and presses sign in. The answer
     * comes later, so callers wait for finishing or for a dialog.
     */
    private static LoginActivity login(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.email_field, email);
        type(activity, R.id.password_field, password);
        click(activity, R.id.sign_in);
        return activity;
    }

    @Test
    public void logsInByEmail() {
        // A successful login finishes with RESULT_OK and stores the token, the family name and the
        // club card number from the server's answer.
        LoginActivity activity = login("anna.nowak@example.com", "haslo123");
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertFalse(stored(UserPreferences.USER_LOGIN_TOKEN).isEmpty());
        assertEquals("Nowak", stored(UserPreferences.USER_FAMILY_NAME));
        assertEquals("12345670", stored(GinoClubFunction.CARD_NUMBER));
    }

    @Test
    public void loginRejectsBadFieldsWrongPasswordAndNoServer() {
        // An email without a domain and a blank password are both flagged before any request, so
        // the loader never shows.
        LoginActivity activity = login("anna.nowak", " ");
        assertNotNull(error(activity, R.id.email_field));
        assertNotNull(error(activity, R.id.password_field));
        assertFalse(visible(activity, R.id.loader));

        // A wrong password is answered with a dialog, and the screen stays open.
        activity = login("anna.nowak@example.com", "zle");
        waitFor(() -> dialogMessage() != null);
        assertEquals("Nie prawidłowe hasło lub login.", dialogMessage());
        assertFalse(activity.isFinishing());

        // With the server stopped, the same valid login gets the network message instead.
        ApiServer.stop();
        login("anna.nowak@example.com", "haslo123");
        waitFor(() -> "Sprawdź swoje połączenie z siecią".equals(dialogMessage()));
    }

    @Test
    public void logsInWithFacebook() {
        // The token set as the active session is what onActivityResult with request code 1 passes
        // on; after login the session must end up closed.
        Session.setActiveSession("fb-token-anna");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onActivityResult(1, Activity.RESULT_OK, null);
        waitFor(login::isFinishing);
        assertEquals("anna.nowak@example.com", stored(UserPreferences.USER_EMAIL));
        assertTrue(Session.getActiveSession().isClosed());

        // User data is cleared first, so NoLoginActivity starts signed out. There, even a
        // cancelled result with the session still open logs in and moves to MainViewActivity.
        new UserPreferences(login).clearAllUserData();
        Session.setActiveSession("fb-token-anna");
        NoLoginActivity noLogin = Robolectric.buildActivity(NoLoginActivity.class).setup().get();
        noLogin.onActivityResult(1, Activity.RESULT_CANCELED, null);
        waitFor(noLogin::isFinishing);
        assertEquals("Anna", stored(UserPreferences.USER_FIRST_NAME));
        assertEquals(MainViewActivity.class.getName(), started(noLogin));
    }

    /**
     * Fills email, password and repeat, and presses sign in on a fresh registration screen.
     */
    private static RegisterViaEmailActivity register(String email, String password, String repeat) {
        RegisterViaEmailActivity activity = Robolectric.buildActivity(RegisterViaEmailActivity.class).setup().get();
        type(activity, R.id.register_email, email);
        type(activity, R.id.password_field, password);
        type(activity, R.id.repeat_password, repeat);
        click(activity, R.id.sign_in);
        return activity;
    }

    @Test
    public void registersByEmail() {
        // Registration succeeds with a new email and matching passwords, and stores that email and
        // a token.
        RegisterViaEmailActivity activity = register("ewa@example.com", "nowe1", "nowe1");
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals("ewa@example.com", stored(UserPreferences.USER_EMAIL));
        assertFalse(stored(UserPreferences.USER_LOGIN_TOKEN).isEmpty());
    }

    @Test
    public void registrationMarksEachFieldAndTakenEmail() {
        // Each invalid field is flagged locally: an empty password, a repeat that differs, and an
        // email without a domain.
        assertNotNull(error(register("ewa@example.com", "", ""), R.id.password_field));
        assertNotNull(error(register("ewa@example.com", "a", "b"), R.id.repeat_password));
        RegisterViaEmailActivity badEmail = register("ewa", "a", "a");
        assertNotNull(error(badEmail, R.id.register_email));
        assertFalse(visible(badEmail, R.id.loader));

        // An already registered email reaches the server and gets the already-registered dialog.
        register("jan.kowalski@example.com", "a", "a");
        waitFor(() -> dialogMessage() != null);
        assertEquals("Klient o takim adresie email jest już zarejestrowany, skorzystaj z opcji zaloguj", dialogMessage());

        // Offline, the network message shows and the loader is hidden again.
        ApiServer.stop();
        RegisterViaEmailActivity offline = register("ewa@example.com", "a", "a");
        waitFor(() -> "Sprawdź swoje połączenie z siecią".equals(dialogMessage()));
        assertFalse(visible(offline, R.id.loader));
    }

    @Test
    public void registersWithEmailOnly() {
        NoLoginActivity activity = Robolectric.buildActivity(NoLoginActivity.class).setup().get();
        TextView email = activity.findViewById(R.id.register_email);
        email.setText("piotr@example.com");
        // The done key on the email field submits. A valid email is stored and opens
        // MainViewActivity, while an invalid one gets a field error and sends no request.
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(activity::isFinishing);
        assertEquals("piotr@example.com", stored(UserPreferences.USER_EMAIL));
        assertEquals(MainViewActivity.class.getName(), started(activity));

        NoLoginActivity again = Robolectric.buildActivity(NoLoginActivity.class).setup().get();
        email = again.findViewById(R.id.register_email);
        email.setText("piotr");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(email.getError());
        assertFalse(visible(again, R.id.loader));
    }

    @Test
    public void noLoginLinksOpenRulesPrivacyAndScreens() {
        NoLoginActivity activity = Robolectric.buildActivity(NoLoginActivity.class).setup().get();
        // The rules and privacy links start view intents for the server's pages, and the login and
        // register buttons open their screens.
        click(activity, R.id.rules);
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:18090/regulamin", started(activity));
        click(activity, R.id.privacy_policy);
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:18090/polityka-prywatnosci", started(activity));
        click(activity, R.id.login);
        assertEquals(LoginActivity.class.getName(), started(activity));
        click(activity, R.id.register_button);
        assertEquals(RegisterViaEmailActivity.class.getName(), started(activity));

        // A RESULT_OK for request code 258 is handled as a finished sign-in: MainViewActivity
        // starts and this screen finishes.
        activity.onActivityResult(258, Activity.RESULT_OK, null);
        assertEquals(MainViewActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rememberedLoginStoresClubDataOrLogsOut() throws Exception {
        // With a remembered login, the club screen refreshes user and club data, storing the first
        // name, card number and cashback value.
        storeLogin("anna.nowak@example.com", "haslo123");
        StartGinoClubActivities club = Robolectric.buildActivity(StartGinoClubActivities.class).setup().get();
        waitFor(() -> !visible(club, R.id.loader));
        assertEquals("Anna", stored(UserPreferences.USER_FIRST_NAME));
        assertEquals("12345670", stored(GinoClubFunction.CARD_NUMBER));
        assertEquals("12.5", stored(GinoClubFunction.CASH_BACK_VALUE));

        // Replacing the token with one the server rejects clears the stored user data and sends
        // the user to NoLoginActivity.
        new UserPreferences(club).addUserPreferences(UserPreferences.USER_LOGIN_TOKEN, "stary-token");
        StartGinoClubActivities stale = Robolectric.buildActivity(StartGinoClubActivities.class).setup().get();
        waitFor(stale::isFinishing);
        assertEquals("", stored(UserPreferences.USER_FIRST_NAME));
        assertEquals(NoLoginActivity.class.getName(), started(stale));
    }

    /**
     * Fills the email and presses remind on a fresh reset screen.
     */
    private static ResetPasswordActivity remind(String email) {
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(activity, R.id.email_field, email);
        click(activity, R.id.buttonRemind);
        return activity;
    }

    @Test
    public void remindsPasswordOnceThenSaysAlreadySent() {
        // A known email gets the sent toast, and the field is emptied.
        ResetPasswordActivity first = remind("jan.kowalski@example.com");
        waitFor(() -> !visible(first, R.id.loader));
        assertEquals("Nowe hasło zostało wysłane.", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) first.findViewById(R.id.email_field)).getText().toString());

        ShadowToast.reset();
        // Asking again for the same email gets the same toast, not an error dialog.
        ResetPasswordActivity again = remind("jan.kowalski@example.com");
        waitFor(() -> !visible(again, R.id.loader));
        assertEquals("Nowe hasło zostało wysłane.", ShadowToast.getTextOfLatestToast());
        assertNull(dialogMessage());
    }

    @Test
    public void reminderRejectsUnknownBlankAndBadEmail() {
        // An unknown email gets a server dialog, while a blank or malformed one gets a field error
        // with its own text before any request.
        ResetPasswordActivity unknown = remind("nikt@example.com");
        waitFor(() -> dialogMessage() != null);
        assertEquals("Nie znalezion podanego adresu email", dialogMessage());
        assertEquals("Podaj adres email", error(remind(" "), R.id.email_field));
        assertEquals("niepoprawny adres email", error(remind("jan"), R.id.email_field));
    }

    /**
     * Fills the old, new and repeated password, and presses save on a fresh change screen.
     */
    private static ChangePasswordActivity change(String old, String password, String repeat) {
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(activity, R.id.editOldPassword, old);
        type(activity, R.id.editPassword, password);
        type(activity, R.id.editPasswordConfirmation, repeat);
        click(activity, R.id.buttonSave);
        return activity;
    }

    @Test
    public void changesPasswordThenRejectsTheOldOne() throws Exception {
        // The change succeeds with the stored password; afterwards the server refuses the old
        // password, which shows the change took effect.
        storeLogin("jan.kowalski@example.com", "tajne456");
        ChangePasswordActivity activity = change("tajne456", "nowe789", "nowe789");
        waitFor(() -> !visible(activity, R.id.loader));
        assertEquals("Hasło zostało zmienione.", ShadowToast.getTextOfLatestToast());

        change("tajne456", "inne", "inne");
        waitFor(() -> dialogMessage() != null);
        assertEquals("Nie poprawne stare hasło", dialogMessage());
    }

    @Test
    public void passwordChangeMarksEveryBadField() {
        // An empty old password, a blank new one and a repeat that differs are each flagged, and
        // no request starts.
        ChangePasswordActivity activity = change("", " ", "x");
        assertNotNull(error(activity, R.id.editOldPassword));
        assertNotNull(error(activity, R.id.editPassword));
        assertNotNull(error(activity, R.id.editPasswordConfirmation));
        assertFalse(visible(activity, R.id.loader));
    }

    @Test
    public void settingsOpenAboutChangePasswordAndLogOut() throws Exception {
        storeLogin("anna.nowak@example.com", "haslo123");
        // About, change password and logout each start their screen; logout also empties the
        // stored token and finishes settings.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.buttonAbout);
        assertEquals(AboutAppActivity.class.getName(), started(settings));
        // A separately built AboutAppActivity is used to check its title text.
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertEquals("O aplikacji", ((TextView) about.findViewById(R.id.textTitle)).getText().toString());
        click(settings, R.id.buttonChangePassword);
        assertEquals(ChangePasswordActivity.class.getName(), started(settings));
        click(settings, R.id.buttonLogout);
        assertEquals("", stored(UserPreferences.USER_LOGIN_TOKEN));
        assertEquals(NoLoginActivity.class.getName(), started(settings));
        assertTrue(settings.isFinishing());
    }
}
