/*
 * Converts between dp and pixels using this display's density.
 */
package com.lanbetra.synerise.helpers;

import android.content.Context;

public class GraphicsHelpers {

    /**
     * Density-independent pixels to pixels of this display, rounded.
     */
    public static int dpToPx(int dp, Context c) {
        // At density 1.5, 10 dp gives 15 px, and pxToDp turns 15 px back into 10 dp.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(int px, Context c) {
        return Math.round(px / c.getResources().getDisplayMetrics().density);
    }
}
