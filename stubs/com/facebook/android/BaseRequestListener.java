/*
 * Stand-in for BaseRequestListener of the old Facebook Android SDK samples (sign-in service, see Facebook.java):
 * a RequestListener whose error callback only logs.
 */
package com.facebook.android;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

    @Override
    public void onFacebookError(FacebookError e, Object state) {
        android.util.Log.e("Facebook", e.getMessage());
    }
}
