/*
 * Stores and reads bitmaps as PNG files in the app cache directory, keyed by the url, so writing
 * the same url again replaces the file.
 */
package com.lanbetra.synerise.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Downloaded images, kept in the app's cache folder under a name made from their url.
 */
public class ImageCache {

    public static void addToCache(Context c, Bitmap bitmap, String url) {
        if (bitmap == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(getFile(c, url));
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cached image of this url, or null when there is none.
     */
    public static Bitmap readFromCache(Context c, String url, BitmapFactory.Options options) {
        try {
            File file = getFile(c, url);
            return file.exists() ? BitmapFactory.decodeFile(file.getPath(), options) : null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static File getFile(Context c, String url) throws UnsupportedEncodingException {
        // URL-encoding turns slashes and colons into escapes, so each url maps to one flat file
        // name.
        return new File(c.getCacheDir(), URLEncoder.encode(url, "UTF-8"));
    }
}
