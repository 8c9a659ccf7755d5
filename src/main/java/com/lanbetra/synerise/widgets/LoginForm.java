/*
 * A bare View subclass whose constructors only pass their arguments to View, for creation in code
 * and for inflation from layout XML with or without a default style attribute.
 */
package com.lanbetra.synerise.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LoginForm extends View {
    private String loginText;
    private String loginPlaceholder;
    private String passwordPlaceholder;

    public LoginForm(Context context) {
        super(context);
    }

    public LoginForm(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginForm(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


}
