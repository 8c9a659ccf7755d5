/*
 * Receives slide directions and short taps reported by Number views.
 */
package com.lanbetra.synerise.widgets.slider;

import android.view.View;

public interface SliderListener {
    public void onSlide(View v, int slideDirection);
    public void onOneTap(View v);
}
