/*
 * Copies the club profile from a server JSON object into UserPreferences. Its public static fields
 * serve both as JSON field names and as preference keys, which GinoClubData and ClubCardActivity
 * read back. setSpecialUserData walks custom.USERDATA and stores the userInfo, cardInfo and
 * cashBack parts in that order.
 */
package com.lanbetra.gr.ginoclub;

import android.content.Context;

import com.lanbetra.synerise.interfaces.SpecialUserData;
import com.lanbetra.synerise.user.data.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class GinoClubFunction implements SpecialUserData{

    public static String  FIRST_NAME = "firstName",
        LAST_NAME = "lastName",
        ADDRESS_STREET = "addrStreet",
        ADDRESS_POST_CODE = "addrZip",
        ADDRESS_CITY = "addrPlace",
        USER_EMAIL = "email",
        BIRTH_DAY = "birthDate",
        USER_TEL_NUMBER = "telNumber",
        MAILING_ENABLED = "mailingEnabled"
        ;

    public static String
        CARD_NUMBER = "cardNumber",
        CARD_TYPE = "cardType",
        ISSUE_DATE = "issueDate"
        ;

    /**
     * Same text as USER_TEL_NUMBER, so both names refer to one stored value.
     */
    public static String
        USER_PHONE_NUMBER = "telNumber";

    /**
     * CASH_BACK_VALUE is the balance that ClubCardActivity shows on the card screen.
     */
    public static String
        CASH_BACK_VALUE = "value",
        CASH_BACK_DESC = "descr",
        CASH_BACK_EXPDATE = "expDate"
    ;

    @Override
    public void setSpecialUserData( JSONObject jsonObject, Context c ) {
        try {
            // Any missing required object or key throws JSONException and ends the method in the
            // catch. Entries written before the failure stay stored, and later ones are not
            // written.
            JSONObject ginoCard = jsonObject.getJSONObject("custom").getJSONObject("USERDATA");
            JSONObject userInfo = ginoCard.getJSONObject("userInfo");

            UserPreferences pref = new UserPreferences(c);

            pref.addUserPreferences(FIRST_NAME, userInfo.getString(FIRST_NAME));
            pref.addUserPreferences(LAST_NAME, userInfo.getString(LAST_NAME));
            pref.addUserPreferences(ADDRESS_STREET, userInfo.getString(ADDRESS_STREET));
            pref.addUserPreferences(ADDRESS_POST_CODE, userInfo.getString(ADDRESS_POST_CODE));

            // The phone number is optional. When it is absent, any earlier stored value is kept.
            if (userInfo.has(USER_TEL_NUMBER)) {
                pref.addUserPreferences(USER_TEL_NUMBER, userInfo.getString(USER_TEL_NUMBER));
            }

            pref.addUserPreferences(ADDRESS_CITY , userInfo.getString(ADDRESS_CITY));
            pref.addUserPreferences(USER_EMAIL, userInfo.getString(USER_EMAIL));
            pref.addUserPreferences(BIRTH_DAY, userInfo.getString(BIRTH_DAY));

            pref.addUserPreferences(MAILING_ENABLED, userInfo.getInt(MAILING_ENABLED));


            JSONObject cardInfo = ginoCard.getJSONObject("cardInfo");

            pref.addUserPreferences(CARD_NUMBER, cardInfo.getString(CARD_NUMBER));
            pref.addUserPreferences(CARD_TYPE, cardInfo.getString(CARD_TYPE));
            pref.addUserPreferences(ISSUE_DATE, cardInfo.getString(ISSUE_DATE));

            // Without cashBack the three values are reset rather than left over from before. The
            // 0.00 matches the balance default in ClubCardActivity.
            if ( ginoCard.has("cashBack") ) {
                JSONObject cashBack = ginoCard.getJSONObject("cashBack").getJSONObject("item");

                pref.addUserPreferences(CASH_BACK_DESC, cashBack.getString(CASH_BACK_DESC));
                pref.addUserPreferences(CASH_BACK_EXPDATE, cashBack.getString(CASH_BACK_EXPDATE));
                // The balance goes through getDouble and String.valueOf, so 12.5 is stored as 12.5
                // and 0 as 0.0, not with two decimals.
                pref.addUserPreferences(CASH_BACK_VALUE, String.valueOf(cashBack.getDouble(CASH_BACK_VALUE)));
            }
            else {
                pref.addUserPreferences(CASH_BACK_DESC, "");
                pref.addUserPreferences(CASH_BACK_EXPDATE, "");
                pref.addUserPreferences(CASH_BACK_VALUE, "0.00");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
