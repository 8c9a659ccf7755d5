package com.lanbetra.gr.products;

import android.app.Activity;

/**
 * Activity with no members of its own; it inherits Activity's defaults.
 */
public class MainViewActivity extends Activity {
}
