/*
 * TextView that, when built from XML outside the layout editor, applies an asset font from styled
 * attribute index 0 and changes the case of its text once, using integer attribute index 2.
 */
package com.lanbetra.synerise.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanbetra.synerise.R;

public class SyneriseTextView extends TextView {

    private Typeface typeface = null;
    private int caps;
    private static final int ALL_CAPS = 0;
    private static final int FIRST_CHAR_CAPS = 1;
    private static final int SMALL_CAPS = 2;

    public SyneriseTextView(Context context) {
        super(context);
    }

    public SyneriseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            loadAttributes(context, attrs);
        }
    }

    public SyneriseTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            loadAttributes(context, attrs);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextView, 0, 0);
        try {
            String fontFamily = typedArray.getString(0);
            if (fontFamily != null && !fontFamily.equals("")) {
                typeface = Typeface.createFromAsset(context.getAssets(), fontFamily);
                setTypeface(typeface);
            }
            // -1 when the attribute is absent, which leaves the text as it is.
            caps = typedArray.getInteger(2, -1);
        } finally {
            typedArray.recycle();
        }
        changeText();
    }

    /**
     * Changes only the text present at construction; later setText calls are not transformed. 0
     * upper-cases it and 2 lower-cases it, both in the default locale, while 1 or any other value
     * leaves it unchanged.
     */
    private void changeText() {
        if (caps != -1) {
            switch (caps) {
                case ALL_CAPS: {
                    setText(getText().toString().toUpperCase());
                    break;
                }
                case FIRST_CHAR_CAPS:
                    break;
                case SMALL_CAPS: {
                    setText(getText().toString().toLowerCase());
                    break;
                }
                default:
                    break;
            }
        }
    }
}
