package com.lanbetra.synerise.user.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * You can save user properties in this class
 * If you want to have your own preferences name, then define a meta-data
 * with an attribute name @sample [application] @sample [meta-data] @sample [android:name="com.lanbetra.user_preferences"] @sample [android:value="my_preferences_name"] @sample [/meta-data] @sample [/application] in your manifest file in your application.
 * So my_preferences_name will be your preferences properties name
 */
public class UserPreferences {
    /**
     * User preferences firs name in application
     */
    public static String USER_FIRST_NAME = "user_first_name";

    /**
     * User preferences family name in application
     */
    public static String USER_FAMILY_NAME = "user_family_name";

    /**
     * User preferences user email in application
     */
    public static String USER_EMAIL = "user_email";

    /**
     * User preferences user token in application.
     */
    public static String USER_LOGIN_TOKEN = "login_token";

    /**
     * User preferences user facebook connect in application
     */
    public static String USER_CONNECT_FACEBOOK_PREF = "facebook_connect";

    /**
     * User preferences user GUID in application
     */
    public static String USER_GUID = "guid";

    /**
     * BeaconService reads this as an int. The value 1, which is also assumed when unset, lets it
     * enable Bluetooth under RUN_BLUETOOTH_SETTINGS.
     */
    public static String USER_BLUETOOTH_PREFERENCES = "bluetooth_preferences";

    private Context context;
    private String nameSharedPreferences;

    /**
     * Construct class with definitions
     *
     * @param c - application or activity context
     */
    public UserPreferences(Context c) {
        context = c;
        try {
            // The file name comes from the manifest meta-data entry
            // com.lanbetra.user_preferences. A missing or empty entry, or a failed lookup,
            // falls back to synerise_prefs.
            ApplicationInfo apInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data at all.
            String name = apInfo.metaData != null ? apInfo.metaData.getString("com.lanbetra.user_preferences", "") : "";
            if (!name.equals("")) {
                nameSharedPreferences = name;
            } else {
                nameSharedPreferences = "synerise_prefs";
            }
        } catch (PackageManager.NameNotFoundException e) {
            nameSharedPreferences = "synerise_prefs";
        }
    }

    /**
     * Get an editor for work with user preferences
     *
     * @return {@link android.content.SharedPreferences.Editor}
     */
    protected SharedPreferences.Editor getEditor() {
        // Every reader and writer opens the file by this same name, so all instances share values
        // as long as the meta-data name stays the same.
        SharedPreferences pref = context.getSharedPreferences(nameSharedPreferences, Context.MODE_PRIVATE);
        return pref.edit();
    }

    /**
     * Return value from shared preferences by name value as integer
     * If value not exists then return the default value
     *
     * @param name     - it's name in shared preferences
     * @param defValue - if not exists in preferences
     * @return {@link int}
     */
    public int getUserInt(String name, int defValue) {
        SharedPreferences pref = context.getSharedPreferences(nameSharedPreferences, Context.MODE_PRIVATE);
        // SharedPreferences.getInt throws ClassCastException if the key already holds a value of
        // another type.
        return pref.getInt(name, defValue);
    }

    /**
     * Return value from shared preferences by name value as float
     * If value not exists then return the default value
     *
     * @param name     - it's name in shared preferences
     * @param defValue - if not exists in preferences
     * @return {@link float}
     */
    public float getUserFloat(String name, float defValue) {
        SharedPreferences pref = context.getSharedPreferences(nameSharedPreferences, Context.MODE_PRIVATE);
        return pref.getFloat(name, defValue);
    }

    /**
     * Return value from shared preferences by name value as string
     * If value not exists then return the default value
     *
     * @param name     - it's name in shared preferences
     * @param defValue - if not exists in preferences
     * @return {@link String}
     */
    public String getUserString(String name, String defValue) {
        SharedPreferences pref = context.getSharedPreferences(nameSharedPreferences, Context.MODE_PRIVATE);
        return pref.getString(name, defValue);
    }

    /**
     * Add property to the user preferences
     *
     * @param prop  - property name
     * @param value - property value as string
     */
    public void addUserPreferences(String prop, String value) {
        SharedPreferences.Editor edit = getEditor();
        edit.putString(prop, value);
        // commit writes synchronously and blocks the calling thread until the file is saved. Each
        // addUserPreferences call is a separate write.
        edit.commit();
    }

    /**
     * Add property to the user preferences
     *
     * @param prop  - property name
     * @param value - property value as integer
     */
    public void addUserPreferences(String prop, int value) {
        SharedPreferences.Editor edit = getEditor();
        edit.putInt(prop, value);
        edit.commit();
    }

    /**
     * Add property to the user preferences
     *
     * @param prop  - property name
     * @param value - property value as float
     */
    public void addUserPreferences(String prop, float value) {
        SharedPreferences.Editor edit = getEditor();
        edit.putFloat(prop, value);
        edit.commit();
    }

    /**
     * Clears the stored user data.
     */
    public void clearAllUserData() {
        // Keys are set to empty strings, not removed, so afterwards getUserString returns ""
        // instead of its default. This makes six separate commits, and USER_BLUETOOTH_PREFERENCES
        // is left as it was.
        addUserPreferences(USER_LOGIN_TOKEN, "");
        addUserPreferences(USER_FAMILY_NAME, "");
        addUserPreferences(USER_FIRST_NAME, "");
        addUserPreferences(USER_EMAIL, "");
        addUserPreferences(USER_CONNECT_FACEBOOK_PREF, "");
        addUserPreferences(USER_GUID, "");
    }
}
