/*
 * Stand-in for FacebookError of the old Facebook Android SDK (sign-in service, see Facebook.java).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
