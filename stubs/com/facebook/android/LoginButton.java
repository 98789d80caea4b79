/*
 * Stand-in for LoginButton of the old Facebook Android SDK samples (sign-in service, see Facebook.java):
 * the settings menu's Facebook sign-in control, the project's own LoginButtonSwitch under the name the layout uses.
 */
package com.facebook.android;

import android.content.Context;
import android.util.AttributeSet;

public class LoginButton extends LoginButtonSwitch {

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
