/*
 * Shows a static about screen and, right after inflating its layout, switches its title and body
 * text views to two custom fonts loaded from the app's assets.
 */
package com.lanbetra.synerise.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.lanbetra.synerise.R;

public class AboutAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        // Must come after setContentView, because the font setup looks up views that exist only
        // once the layout is inflated.
        setTypefaces();
    }

    /**
     * Setujemy typy czcionek dla wszystkich elementów
     */
    private void setTypefaces() {
        Typeface typefaceBlack = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Black.otf");
        Typeface typefaceBook = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Book.otf");

        ((TextView) findViewById(R.id.textTitle)).setTypeface(typefaceBlack);
        ((TextView) findViewById(R.id.textAboutTitle)).setTypeface(typefaceBlack);
        ((TextView) findViewById(R.id.textView)).setTypeface(typefaceBook);
        ((TextView) findViewById(R.id.textView1)).setTypeface(typefaceBook);
    }
}
