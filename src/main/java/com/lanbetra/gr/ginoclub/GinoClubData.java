/*
 * Form for entering or changing club member data. onCreate fills eight edit fields from
 * UserPreferences and attaches input masks to the birth date and phone fields. The save button
 * runs saveUserData, which checks the required fields, packs them into JSON and starts a
 * Connection on a new thread. The reply comes back through the CommunicationListenerInterface
 * callbacks, and each of them hides the loader shown at send time. SuccessLoadData also stores the
 * card number and the current field values in preferences, where ClubCardActivity reads them, and
 * whether a card number is already stored decides between registering a new card and updating
 * data.
 */
package com.lanbetra.gr.ginoclub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;

import com.lanbetra.gr.GAHelpers;
import com.lanbetra.gr.R;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Connection;
import com.lanbetra.synerise.comunication.Request;
import com.lanbetra.synerise.comunication.Response;
import com.lanbetra.synerise.user.data.UserPreferences;
import com.lanbetra.synerise.widgets.SyneriseEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class GinoClubData extends Activity implements View.OnClickListener, CommunicationListenerInterface{
    /**
     * Bound once in onCreate and read again by saveUserData and SuccessLoadData, so the values
     * stored after a successful reply are those in the fields when the reply arrives, not the ones
     * that were sent.
     */
    private SyneriseEditText birthDayEditText,
            phoneNumberEditText,
            addrStreetEditText,
            addrZipEditText,
            addrPlaceEditText,
            emailEditText,
            lastNameEditText,
            firstNameEditText;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data);

        UserPreferences preferences = new UserPreferences(this);

        firstNameEditText = (SyneriseEditText)findViewById(R.id.user_name);
        firstNameEditText.setText(preferences.getUserString(GinoClubFunction.FIRST_NAME, ""));

        lastNameEditText = (SyneriseEditText)findViewById(R.id.user_surname);
        lastNameEditText.setText(preferences.getUserString(GinoClubFunction.LAST_NAME, ""));

        addrStreetEditText = (SyneriseEditText)findViewById(R.id.user_street);
        addrStreetEditText.setText(preferences.getUserString(GinoClubFunction.ADDRESS_STREET, ""));

        addrZipEditText = (SyneriseEditText)findViewById(R.id.user_post_code);
        addrZipEditText.setText(preferences.getUserString(GinoClubFunction.ADDRESS_POST_CODE, ""));

        addrPlaceEditText = (SyneriseEditText)findViewById(R.id.user_city);
        addrPlaceEditText.setText(preferences.getUserString(GinoClubFunction.ADDRESS_CITY, ""));

        emailEditText = (SyneriseEditText)findViewById(R.id.user_email);
        // An empty club email falls back to the account email kept under
        // UserPreferences.USER_EMAIL, so a first-time form starts with the login address.
        if ( preferences.getUserString(GinoClubFunction.USER_EMAIL, "").equals("") ) {
            emailEditText.setText(preferences.getUserString(UserPreferences.USER_EMAIL, ""));
        }
        else {
            emailEditText.setText(preferences.getUserString(GinoClubFunction.USER_EMAIL, ""));
        }

        birthDayEditText = (SyneriseEditText)findViewById(R.id.user_birthday);
        birthDayEditText.setText(preferences.getUserString(GinoClubFunction.BIRTH_DAY, ""));

        phoneNumberEditText = (SyneriseEditText)findViewById(R.id.user_phone);
        phoneNumberEditText.setText(preferences.getUserString(GinoClubFunction.USER_PHONE_NUMBER, ""));

        // Both buttons share this activity's onClick, which tells them apart by view id.
        findViewById(R.id.cancel_edit).setOnClickListener(this);
        findViewById(R.id.save_edit).setOnClickListener(this);



        // Birth date mask. Keeps digits only, pads with the placeholder and shows the result
        // as RRRR-MM-DD. Calling setText here re-enters onTextChanged, and the comparison with
        // current ends that second pass.
        TextWatcher dateTextWatcher = new TextWatcher() {
            // Last text this watcher wrote. It starts empty, so the first edit always goes through
            // the formatting branch.
            private String current = "";
            // Placeholder letters for the eight digit slots. The tail after the typed digits fills
            // the gaps, e.g. the digits 1990 become 1990MMDD.
            private String dateFormat = "RRRRMMDD";


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals(current)) {
                    // Removing every non-digit drops both the dashes and the R, M and D
                    // placeholders, leaving only what the user typed. cleanC does the same for the
                    // previous text.
                    String clean = s.toString().replaceAll("[^\\d]", "");
                    String cleanC = current.replaceAll("[^\\d]", "");

                    int cl = clean.length();
                    int sel = cl;
                    // Cursor offset for separators. The loop adds one step at 4 and one at 6
                    // digits, e.g. 3 digits give sel 3, 4 digits give 5, and 6 digits give 8.
                    for (int i = 4; i <= cl && i < 8; i += 2) {
                        sel++;
                    }
                    //Deleting a separator leaves the digits unchanged, so step the cursor back
                    if (clean.equals(cleanC)) sel--;

                    if (clean.length() < 8){
                        clean = clean + dateFormat.substring(clean.length());
                    }else{
                        // With eight or more digits only the first eight are used, as year, month
                        // and day, e.g. 199005153 keeps 19900515.
                        int year  = Integer.parseInt(clean.substring(0,4));
                        int mon  = Integer.parseInt(clean.substring(4,6));
                        int day = Integer.parseInt(clean.substring(6,8));

                        clean = String.format("%02d%02d%02d", year, mon, day);
                    }

                    // Dashes go in after the fourth and sixth characters, e.g. 1990MMDD becomes
                    // 1990-MM-DD and 19900515 becomes 1990-05-15.
                    clean = String.format("%s-%s-%s", clean.substring(0, 4),
                            clean.substring(4, 6),
                            clean.substring(6, 8));

                    // sel can be -1 when there are no digits and the deletion step ran. The
                    // selection is also capped at the text length, which is 10 here.
                    sel = sel < 0 ? 0 : sel;
                    current = clean;
                    birthDayEditText.setText(current);
                    birthDayEditText.setSelection(sel < current.length() ? sel : current.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        // The watcher is attached after the stored date was set, so a loaded value is shown as
        // stored until the first edit reformats it.
        birthDayEditText.addTextChangedListener(dateTextWatcher);

        TextWatcher numberTextWatcher = new TextWatcher() {
            // Same re-entry guard as the date watcher: current holds the last text this watcher
            // wrote.
            private String current = "";
            private String phoneFormat = "XXXXXXXXX";


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is skipped, so the focus listener below can clear a bare mask without
                // the watcher putting the placeholders back.
                if (!s.toString().equals(current) && !s.toString().equals("")) {
                    // Dots pass the filter along with digits, while the X placeholders are
                    // dropped.
                    String clean = s.toString().replaceAll("[^\\d.]", "");
                    String cleanC = current.replaceAll("[^\\d.]", "");

                    int cl = clean.length();
                    // No separators are inserted, so the cursor goes right after the last kept
                    // character, e.g. typing 501 yields 501XXXXXX with the cursor at 3.
                    int sel = cl;
                    //Deleting a placeholder leaves the digits unchanged, so step the cursor back
                    if (clean.equals(cleanC)) sel--;

                    // Shorter input is padded with X up to nine characters. Input of nine or more
                    // characters is left as it is.
                    if (clean.length() < 9){
                        clean = clean + phoneFormat.substring(clean.length());
                    }

                    current = clean;
                    phoneNumberEditText.setText(current);
                    phoneNumberEditText.setSelection(sel < 0 ? 0 : sel);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        phoneNumberEditText.addTextChangedListener(numberTextWatcher);

        phoneNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // On focus loss an untouched mask is cleared, so the field goes back to empty instead
            // of showing nine placeholders.
            if ( !hasFocus && phoneNumberEditText.getText().toString().equals("XXXXXXXXX") ) {
                phoneNumberEditText.setText("");
            }
        }
    });

        birthDayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The same clean-up for the date mask, triggered only by the exact placeholder
                // text RRRR-MM-DD.
                if ( !hasFocus && birthDayEditText.getText().toString().equals("RRRR-MM-DD") ) {
                    birthDayEditText.setText("");
                }
            }
        });
    }

    /**
     * Validates the form and, when the required fields are filled, sends them to set_custom_data.
     * The reply arrives later through SuccessLoadData, ErrorLoadData or NoConnection.
     */
    private void saveUserData() {
        boolean error = false;

        String       userName = firstNameEditText.getText().toString(),
                lastName = lastNameEditText.getText().toString(),
                    email = emailEditText.getText().toString(),
                addrStreet = addrStreetEditText.getText().toString(),
                addrPlace = addrPlaceEditText.getText().toString(),
                addrZipCode = addrZipEditText.getText().toString(),
                birthDay = birthDayEditText.getText().toString(),
                phoneNumber = phoneNumberEditText.getText().toString();



        if ( phoneNumber.equals("") || phoneNumber.equals("XXXXXXXXX") ) {
            error = false;
            phoneNumberEditText.setError(getString(R.string.not_clear_input));
        }

        if ( birthDay.trim().equals("") || birthDay.equals("RRRR-MM-DD") ) {
            error = false;
            birthDayEditText.setError(getString(R.string.not_clear_input));
        }

        // Each blank field gets its own error marker instead of stopping at the first, so the user
        // sees every gap at once. A blank first name, last name, email, street, city or post code
        // sets error and blocks sending.
        if ( userName.trim().equals("") ) {
            error = true;
            firstNameEditText.setError(getString(R.string.not_clear_input));
        }

        if ( lastName.trim().equals("") ) {
            error = true;
            lastNameEditText.setError(getString(R.string.not_clear_input));
        }

        if ( email.trim().equals("") ) {
            error = true;
            emailEditText.setError(getString(R.string.not_clear_input));
        }

        if ( addrStreet.trim().equals("") ) {
            error = true;
            addrStreetEditText.setError(getString(R.string.not_clear_input));
        }

        if ( addrPlace.trim().equals("") ) {
            error = true;
            addrPlaceEditText.setError(getString(R.string.not_clear_input));
        }

        if ( addrZipCode.trim().equals("") ) {
            error = true;
            addrZipEditText.setError(getString(R.string.not_clear_input));
        }

        if ( !error ) {
            // The loader stays visible until one of the three callbacks hides it.
            findViewById(R.id.loader).setVisibility(View.VISIBLE);

            Request request = new Request();
            request.setUrl(getString(R.string.api_url) + "/set_custom_data" );
            request.setCache(false);
            request.setType(1);
            request.setMethod(2);

            // The keys match those GinoClubFunction uses for the same data, e.g. birthDate,
            // firstName and addrZip.
            JSONObject setUserData = new JSONObject();
            try {
                setUserData.put("birthDate", birthDay);
                setUserData.put("firstName", userName);
                setUserData.put("lastName", lastName);
                setUserData.put("addrStreet", addrStreet);
                setUserData.put("addrZip", addrZipCode);
                setUserData.put("addrPlace", addrPlace);
                setUserData.put("email", email);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            UserPreferences pref = new UserPreferences(this);

            // No stored card number means the user has no card yet. In that case the payload gains
            // phone, region (the city), comment, gender and postSend fields and goes under
            // NEW_SAI_GINOCARD. Otherwise the base fields go under SET_USERDATA and the phone
            // number is not sent.
            if ( pref.getUserString(GinoClubFunction.CARD_NUMBER, "").equals("") ) {
                try {
                    setUserData.put("telNumber", phoneNumber);
                    setUserData.put("region", addrPlace);
                    setUserData.put("comment", "");
                    setUserData.put("gender", "M");
                    setUserData.put("postSend", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.addParam("NEW_SAI_GINOCARD", setUserData.toString());
            }
            else {
                request.addParam("SET_USERDATA", setUserData.toString());
            }

            // The login token is read from preferences with an empty default and sent with either
            // request.
            request.addParam("token", pref.getUserString(UserPreferences.USER_LOGIN_TOKEN, ""));
            Connection connection = new Connection(this, request);

            // The listener is set before the thread starts, so no reply can arrive before it is in
            // place.
            connection.setListenerInterface(this);

            // Connection runs as a Runnable on its own thread, so onClick returns without waiting
            // for the reply.
            new Thread(connection).start();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        GAHelpers.startActivity(this, "Karta klubu");
    }

    @Override
    public void onClick ( View v ) {
        switch ( v.getId() ) {
            case R.id.save_edit:
                saveUserData();
                // The click is logged right after saveUserData returns, whether or not validation
                // let the request go out.
                GAHelpers.userEvent(this, "click", "Karta klubu", "Zapisz");
                break;
            case R.id.cancel_edit:
                // Cancel only closes the form, and nothing is saved.
                GAHelpers.userEvent(this, "click", "Karta klubu", "Anuluj");
                finish();
                break;
        }
    }

    @Override
    public void SuccessLoadData( Response response ) {
        Log.d("response", response.getJsonResponse().toString());
        findViewById(R.id.loader).setVisibility(View.INVISIBLE);

        JSONObject object = response.getJsonResponse();
        try {
            String status = object.getString("status");

            if ( status.equals("ok") || status.equals("registered") ) {
                UserPreferences pref = new UserPreferences(this);

                if ( object.has("data") ) {
                    // The card number from data is stored, so ClubCardActivity finds it and later
                    // saves from this form take the SET_USERDATA path.
                    String numberCard = object.getString("data");
                    pref.addUserPreferences(GinoClubFunction.CARD_NUMBER, numberCard);
                }

                String       userName = firstNameEditText.getText().toString(),
                        lastName = lastNameEditText.getText().toString(),
                        email = emailEditText.getText().toString(),
                        addrStreet = addrStreetEditText.getText().toString(),
                        addrPlace = addrPlaceEditText.getText().toString(),
                        addrZipCode = addrZipEditText.getText().toString(),
                        birthDay = birthDayEditText.getText().toString(),
                        phoneNumber = phoneNumberEditText.getText().toString()
                        ;

                // Each value is written under the key GinoClubFunction also writes, so this form
                // and the card screen show it on their next start.
                pref.addUserPreferences(GinoClubFunction.FIRST_NAME, userName);
                pref.addUserPreferences(GinoClubFunction.LAST_NAME, lastName);
                pref.addUserPreferences(GinoClubFunction.USER_EMAIL, email);
                pref.addUserPreferences(GinoClubFunction.ADDRESS_STREET, addrStreet);
                pref.addUserPreferences(GinoClubFunction.ADDRESS_CITY, addrPlace);
                pref.addUserPreferences(GinoClubFunction.ADDRESS_POST_CODE, addrZipCode);
                pref.addUserPreferences(GinoClubFunction.BIRTH_DAY, birthDay);
                // USER_PHONE_NUMBER holds the same key as GinoClubFunction.USER_TEL_NUMBER, so
                // both name one stored phone number.
                pref.addUserPreferences(GinoClubFunction.USER_PHONE_NUMBER, phoneNumber);

                String  message = "Dane zostały zapisane.",
                        title = "Sukces";

                AlertDialog.Builder alertDialog;
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage(message);
                alertDialog.setTitle(title);
                alertDialog.setPositiveButton("ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // A screen the user has left shows no dialog; the data above is stored anyway.
                if (!isFinishing()) alertDialog.create().show();
            }
            else {
                // Same text as in ErrorLoadData, so a rejected status and a failed request look
                // alike to the user.
                String  message = "Dane nie zostały zapisane, upewnij sie, że wszystkie dane zostały wypełnione i spróbuj ponownie.",
                        title = "Błąd zapisu";

                AlertDialog.Builder alertDialog;
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage(message);
                alertDialog.setTitle(title);
                alertDialog.setPositiveButton("ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                if (!isFinishing()) alertDialog.create().show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ErrorLoadData( Response response ) {
        findViewById(R.id.loader).setVisibility(View.INVISIBLE);

        String  message = "Dane nie zostały zapisane, upewnij sie, że wszystkie dane zostały wypełnione i spróbuj ponownie.",
                title = "Błąd zapisu";

        AlertDialog.Builder alertDialog;
        alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message);
        alertDialog.setTitle(title);
        alertDialog.setPositiveButton("ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        if (!isFinishing()) alertDialog.create().show();
    }

    @Override
    public void NoConnection() {
        // Only the loader is hidden here: no dialog is shown and no data is stored.
        findViewById(R.id.loader).setVisibility(View.INVISIBLE);
    }
}
