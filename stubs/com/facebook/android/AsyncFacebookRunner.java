/*
 * Stand-in for AsyncFacebookRunner of the old Facebook Android SDK (sign-in service, see Facebook.java).
 * Runs each call on its own thread and answers through the listener, as the SDK does. Without a session
 * every Graph request is answered with a FacebookError.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook mFb;

    public AsyncFacebookRunner(Facebook fb) {
        mFb = fb;
    }

    public void logout(Context context, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                mFb.logout();
                listener.onComplete("true", null);
            }
        }.start();
    }

    public void request(final String graphPath, Bundle parameters, String httpMethod, final RequestListener listener,
            final Object state) {
        new Thread() {
            @Override
            public void run() {
                // Always fails, session or not; the SDK sends the Graph request instead.
                listener.onFacebookError(new FacebookError("Not signed in: no Facebook session for " + graphPath), state);
            }
        }.start();
    }
}
