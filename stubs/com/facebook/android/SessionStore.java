/*
 * Stand-in for SessionStore of the old Facebook Android SDK samples (sign-in service, see Facebook.java):
 * keeps the session's access token in the app's preferences.
 */
package com.facebook.android;

import android.content.Context;

public class SessionStore {

    private static final String PREFS = "facebook-session";

    public static boolean save(Facebook fb, Context context) {
        // Keeps only the token, not the expiry time the SDK sample also stores.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("access_token", fb.getAccessToken()).commit();
    }

    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
