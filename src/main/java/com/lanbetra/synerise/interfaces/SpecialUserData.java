package com.lanbetra.synerise.interfaces;

import android.content.Context;

import org.json.JSONObject;

/**
 * This Interface is used to set special user data.
 */
public interface SpecialUserData {
    /**
     * Puts special user data.
     * @param userData - user data as {@link org.json.JSONObject}
     * @param context - this is application or activity context
     */
    public void setSpecialUserData(JSONObject userData, Context context);
}
