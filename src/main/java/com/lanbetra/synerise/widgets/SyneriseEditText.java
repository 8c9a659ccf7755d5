/*
 * EditText that shows one font while it holds non-blank text and a hint font while it is blank,
 * and reports back and delete keys to its OnKeyListener. Both fonts are asset paths read from
 * styled attributes at construction. changeTypeFace checks the text again after construction, on
 * each text change, on each key down and on each loss of focus. Back reaches the listener from
 * onKeyUp, and delete reaches it from a wrapped InputConnection that also catches soft-keyboard
 * backspace.
 */
package com.lanbetra.synerise.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.lanbetra.synerise.R;

public class SyneriseEditText extends EditText {

    private Typeface typeface;
    private Typeface hintTypeface;
    private OnKeyListener onKeyListener;

    public SyneriseEditText(Context context) {
        super(context);
    }

    public SyneriseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadCustomAttribute(context, attrs);
    }

    public SyneriseEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadCustomAttribute(context, attrs);
    }

    /**
     * Skipped in the layout editor, where isInEditMode is true. Attribute index 0 is the text font
     * path and index 1 the hint font path.
     */
    protected void loadCustomAttribute(Context context, AttributeSet attrs) {
        if (!isInEditMode()) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextView, 0, 0);
            try {
                String fontFamily = typedArray.getString(0);
                String hintFontFamily = typedArray.getString(1);
                if (fontFamily != null && !fontFamily.equals("")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), fontFamily);
                }
                if (hintFontFamily != null && !hintFontFamily.equals("")) {
                    hintTypeface = Typeface.createFromAsset(context.getAssets(), hintFontFamily);
                }
            } finally {
                // Recycled in finally so the TypedArray is released even if createFromAsset throws
                // for a missing font.
                typedArray.recycle();
            }

            changeTypeFace();
        }
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect pr) {
        super.onFocusChanged(focused, direction, pr);
        // Only losing focus checks the font again; gaining focus keeps the current one.
        if (!focused) {
            changeTypeFace();
        }
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        // Kept so that onKeyUp and the input connection can call the listener directly.
        onKeyListener = listener;
        super.setOnKeyListener(listener);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is reported on key up. The listener's result is ignored and the event still goes to
        // super.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if(onKeyListener != null){
                onKeyListener.onKey(this, event.getKeyCode(), event);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    private void changeTypeFace() {
        // Nothing changes unless both fonts were loaded. Example: the text "  " trims to empty, so
        // the hint font is used.
        if (typeface != null && hintTypeface != null) {
            String text = this.getText().toString();
            if (!text.trim().equals("")) {
                this.setTypeface(typeface);
            } else {
                this.setTypeface(hintTypeface);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        changeTypeFace();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super runs first so that the text already reflects the key when the font is chosen.
        boolean value = super.onKeyDown(keyCode, event);
        this.changeTypeFace();
        return value;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new SyneriseInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class SyneriseInputConnection extends InputConnectionWrapper {

        public SyneriseInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // A delete key down is reported and then still forwarded, so the character is
                // deleted as usual.
                if(event.getKeyCode() == KeyEvent.KEYCODE_DEL && onKeyListener != null){
                    onKeyListener.onKey(SyneriseEditText.this, event.getKeyCode(), event);
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int before, int after) {
            // A single backspace before the cursor, (1, 0), is what soft keyboards often send
            // instead of a key event. With a listener set, its result is returned and super is not
            // called, so this wrapper deletes nothing itself.
            if (before == 1 && after == 0) {
                if(onKeyListener != null){
                    return onKeyListener.onKey(SyneriseEditText.this, KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DEL));
                }
            }
            return super.deleteSurroundingText(before, after);
        }
    }
}
