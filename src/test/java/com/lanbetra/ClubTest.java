/*
 * Robolectric tests for the club screens: the menu, the member data form and the club card.
 * clubMenu stores a login and opens the menu, which loads user and club data from the test server
 * into UserPreferences before the form or card are built, so the form and card read those stored
 * values. Saving the form sends data and stores the card number the server returns; logout clears
 * the stored token and card. readBarcode checks the card's barcode image by decoding it with
 * zxing.
 */
package com.lanbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.EAN8Reader;
import com.lanbetra.gr.R;
import com.lanbetra.gr.ginoclub.ClubCardActivity;
import com.lanbetra.gr.ginoclub.GinoClubData;
import com.lanbetra.gr.ginoclub.GinoClubFunction;
import com.lanbetra.gr.ginoclub.StartGinoClubActivities;
import com.lanbetra.synerise.user.data.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

public class ClubTest extends HostTest {

    /**
     * A stored login whose user and club data the club menu has loaded.
     */
    private static StartGinoClubActivities clubMenu(String email, String password) throws Exception {
        storeLogin(email, password);
        StartGinoClubActivities menu = Robolectric.buildActivity(StartGinoClubActivities.class).setup().get();
        // The form and card read what the menu stored, so nothing is built before the loader is
        // hidden.
        waitFor(() -> !visible(menu, R.id.loader));
        return menu;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // null when no dialog has been shown yet, which makes it usable as a wait condition.
        return dialog == null ? null : Shadows.shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void menuOpensDataAndCardAndLogsOut() throws Exception {
        StartGinoClubActivities menu = clubMenu("anna.nowak@example.com", "haslo123");
        click(menu, R.id.my_data);
        assertEquals(GinoClubData.class.getName(), started(menu));
        click(menu, R.id.card_club);
        assertEquals(ClubCardActivity.class.getName(), started(menu));
        click(menu, R.id.logout);
        // Logout blanks the token and card number with empty strings rather than removing them.
        assertEquals("", stored(UserPreferences.USER_LOGIN_TOKEN));
        assertEquals("", stored(GinoClubFunction.CARD_NUMBER));
        assertTrue(menu.isFinishing());

        clubMenu("jan.kowalski@example.com", "tajne456");
        GinoClubData form = Robolectric.buildActivity(GinoClubData.class).setup().get();
        // A member without club data sees only the e-mail from the login; other fields stay empty.
        assertEquals("", text(form, R.id.user_surname));
        assertEquals("jan.kowalski@example.com", text(form, R.id.user_email));
        assertEquals("", text(form, R.id.user_birthday));
    }

    private static GinoClubData fillForm() {
        GinoClubData form = Robolectric.buildActivity(GinoClubData.class).setup().get();
        type(form, R.id.user_name, "Jan");
        type(form, R.id.user_surname, "Kowalski");
        type(form, R.id.user_street, "ul. Polna 1");
        type(form, R.id.user_post_code, "00-001");
        type(form, R.id.user_city, "Warszawa");
        // The birthday is typed as bare digits and the field's mask formats it.
        type(form, R.id.user_birthday, "19851103");
        type(form, R.id.user_phone, "501502503");
        return form;
    }

    @Test
    public void newMemberGetsACardThatComesBackAtLogin() throws Exception {
        clubMenu("jan.kowalski@example.com", "tajne456");
        GinoClubData form = fillForm();
        assertEquals("jan.kowalski@example.com", text(form, R.id.user_email));
        assertEquals("1985-11-03", text(form, R.id.user_birthday));
        click(form, R.id.save_edit);
        waitFor(() -> dialogMessage() != null);
        assertEquals("Dane zostały zapisane.", dialogMessage());
        // The server hands out a new card number; 12345687 is a valid EAN-8, as
        // 1·3+2+3·3+4+5·3+6+8·3 = 63 and 7 brings it to 70.
        assertEquals("12345687", stored(GinoClubFunction.CARD_NUMBER));

        // Clearing the card number shows that the next login restores it from the server together
        // with the saved street.
        new UserPreferences(form).addUserPreferences(GinoClubFunction.CARD_NUMBER, "");
        clubMenu("jan.kowalski@example.com", "tajne456");
        assertEquals("12345687", stored(GinoClubFunction.CARD_NUMBER));
        assertEquals("ul. Polna 1", stored(GinoClubFunction.ADDRESS_STREET));
    }

    @Test
    public void memberWithACardUpdatesData() throws Exception {
        clubMenu("anna.nowak@example.com", "haslo123");
        GinoClubData form = Robolectric.buildActivity(GinoClubData.class).setup().get();
        assertEquals("Anna", text(form, R.id.user_name));
        assertEquals("1990-05-12", text(form, R.id.user_birthday));
        type(form, R.id.user_city, "Kraków");
        click(form, R.id.save_edit);
        waitFor(() -> dialogMessage() != null);
        assertEquals("Dane zostały zapisane.", dialogMessage());
        assertEquals("12345670", stored(GinoClubFunction.CARD_NUMBER));
        assertEquals("Kraków", stored(GinoClubFunction.ADDRESS_CITY));

        Dialog saved = ShadowAlertDialog.getLatestDialog();
        type(form, R.id.user_city, "Gdańsk");
        click(form, R.id.save_edit);
        // Save is followed at once by cancel: the city is still saved as Gdańsk, but no new dialog
        // appears, so the latest dialog is still the first one.
        click(form, R.id.cancel_edit);
        waitFor(() -> stored(GinoClubFunction.ADDRESS_CITY).equals("Gdańsk"));
        assertSame(saved, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void formMasksAndRequiredFields() throws Exception {
        clubMenu("jan.kowalski@example.com", "tajne456");
        GinoClubData form = Robolectric.buildActivity(GinoClubData.class).setup().get();
        type(form, R.id.user_birthday, "1990");
        // The birthday mask fills missing places with YYYY-MM-DD letters, drops digits beyond
        // eight and ignores the dots.
        assertEquals("1990-MM-DD", text(form, R.id.user_birthday));
        type(form, R.id.user_birthday, "1990051299");
        assertEquals("1990-05-12", text(form, R.id.user_birthday));
        type(form, R.id.user_birthday, "1985.11.03");
        assertEquals("1985-11-03", text(form, R.id.user_birthday));
        type(form, R.id.user_phone, "12");
        // The phone mask keeps nine places and fills the missing ones with X, so typing fewer X
        // characters still shows nine.
        assertEquals("12XXXXXXX", text(form, R.id.user_phone));
        type(form, R.id.user_phone, "XXXXXXXXX");
        type(form, R.id.user_phone, "XXXXXXXX");
        assertEquals("XXXXXXXXX", text(form, R.id.user_phone));

        // A name of only a space counts as empty, and the untouched street is also required.
        type(form, R.id.user_name, " ");
        click(form, R.id.save_edit);
        assertNotNull(error(form, R.id.user_name));
        assertNotNull(error(form, R.id.user_street));
        // A failed check starts no request, so no loader and no dialog appear.
        assertFalse(visible(form, R.id.loader));
        assertNull(dialogMessage());
    }

    /**
     * The number that zxing's EAN-8 reader reads from the barcode as shown on its background.
     */
    private static String readBarcode(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int background = ((ColorDrawable) view.getBackground()).getColor();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Transparent pixels take the view's background colour, so the bars are decoded
            // against what is actually shown.
            pixels[i] = Color.alpha(pixels[i]) == 0 ? background : pixels[i];
        }
        LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // decode throws if no EAN-8 code is found, which fails the test.
        return new EAN8Reader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void cardShowsBarcodeNumberDateAndBalance() throws Exception {
        clubMenu("anna.nowak@example.com", "haslo123");
        ClubCardActivity card = Robolectric.buildActivity(ClubCardActivity.class).setup().get();
        ImageView barcode = card.findViewById(R.id.card_barcode);
        // 12345670 is a valid EAN-8: 1·3+2+3·3+4+5·3+6+7·3 = 60, so the check digit is 0.
        assertEquals("12345670", readBarcode(barcode));
        assertEquals("12345670", text(card, R.id.number_card));
        assertEquals("2025-03-01", text(card, R.id.date));
        assertEquals("12.5 zł", text(card, R.id.sald));

        new UserPreferences(card).addUserPreferences(GinoClubFunction.CARD_NUMBER, "1234");
        // A four-digit number cannot be drawn as an EAN-8 barcode, so the image stays empty while
        // the number is still shown.
        ClubCardActivity refused = Robolectric.buildActivity(ClubCardActivity.class).setup().get();
        assertNull(((ImageView) refused.findViewById(R.id.card_barcode)).getDrawable());
        assertEquals("1234", text(refused, R.id.number_card));
    }

    @Test
    public void noCardSendsToTheForm() {
        // No login is stored, so the card has no number and asks the member to fill in the form.
        ClubCardActivity card = Robolectric.buildActivity(ClubCardActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("W celu otrzymania karty klubu wypełnij swoje dane", Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(card::isFinishing);
        assertEquals(GinoClubData.class.getName(), started(card));
        // Following the dialog only opens the form; the stored card number stays empty.
        assertEquals("", new UserPreferences(RuntimeEnvironment.getApplication()).getUserString(GinoClubFunction.CARD_NUMBER, ""));
    }
}
