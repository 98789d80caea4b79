/*
 * Stand-in for the Facebook class of the old Facebook Android SDK (a sign-in service that can't be had here).
 * Only the members the app calls. No session can be opened: authorize() reports that the user is not signed in.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private String mAccessToken;

    public boolean isSessionValid() {
        return mAccessToken != null;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        // Always fails at once, on the caller's thread; the SDK opens a sign-in dialog instead.
        listener.onError(new DialogError("Not signed in: the Facebook sign-in is not available."));
    }

    /** Ends the session; the stand-in has nothing to tell a server. */
    void logout() {
        mAccessToken = null;
    }
}
