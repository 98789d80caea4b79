/*
 * Stand-in for DialogError of the old Facebook Android SDK (sign-in service, see Facebook.java).
 */
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
