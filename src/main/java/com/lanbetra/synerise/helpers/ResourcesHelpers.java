package com.lanbetra.synerise.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourcesHelpers {

    /**
     * Helper function to get drawable by string name
     * @param c - activity or application context
     * @param drawableName - drawable string name
     * @return {@link android.graphics.drawable.Drawable}
     */
    public static Drawable getDrawable(Context c, String drawableName) {
        Resources rs = c.getResources();
        int resId = rs.getIdentifier(drawableName, "drawable", c.getPackageName());
        // getIdentifier returns 0 when the package has no drawable with that name, so callers must
        // handle a null result.
        if (resId != 0) {
            return rs.getDrawable(resId);
        } else {
            return null;
        }
    }
}
