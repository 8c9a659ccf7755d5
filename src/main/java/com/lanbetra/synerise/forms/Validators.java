/*
 * Checks email text: null or empty input fails, and anything else must match Android's
 * EMAIL_ADDRESS pattern in full.
 */
package com.lanbetra.synerise.forms;

import android.util.Patterns;

public class Validators {


    public static boolean validEmail(String s) {
        if (s == null || s.equals(""))
            return false;
        else {
            return Patterns.EMAIL_ADDRESS.matcher(s).matches();
        }
    }
}
