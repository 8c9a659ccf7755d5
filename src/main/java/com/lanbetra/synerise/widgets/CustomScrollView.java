/*
 * Lets one listener follow scroll offsets, and lets code ask whether a fling has started since it
 * last reset the flag.
 */
package com.lanbetra.synerise.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that passes its scroll changes to a ScrollViewListener and remembers a fling until
 * setFling(false) clears it.
 */
public class CustomScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener;
    /**
     * Only fling sets this, and only setFling changes it afterwards, so it stays true after the
     * fling ends until a caller resets it.
     */
    private boolean fling = false;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The superclass updates first, so the listener sees the new position already applied.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    @Override
    public void fling(int velocityY) {
        fling = true;
        super.fling(velocityY);
    }

    public boolean isFling() {
        return fling;
    }

    public void setFling(boolean fling) {
        this.fling = fling;
    }
}
