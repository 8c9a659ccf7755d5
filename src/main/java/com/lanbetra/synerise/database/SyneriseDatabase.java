/*
 * Base for the database wrappers: it holds the context's ContentResolver, and each subclass sets
 * contentUri to its own table.
 */
package com.lanbetra.synerise.database;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public class SyneriseDatabase {


    protected ContentResolver resolver;
    protected Uri contentUri;

    public SyneriseDatabase(Context c) {
        this.resolver = c.getContentResolver();
    }

}
