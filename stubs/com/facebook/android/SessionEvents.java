/*
 * Stand-in for SessionEvents of the old Facebook Android SDK samples (sign-in service, see Facebook.java):
 * keeps the auth and logout listeners and tells them of each event.
 */
package com.facebook.android;

import java.util.ArrayList;

public class SessionEvents {

    public interface AuthListener {
        void onAuthSucceed();

        void onAuthFail(String error);
    }

    public interface LogoutListener {
        void onLogoutBegin();

        void onLogoutFinish();
    }

    private static final ArrayList<AuthListener> sAuthListeners = new ArrayList<AuthListener>();
    private static final ArrayList<LogoutListener> sLogoutListeners = new ArrayList<LogoutListener>();

    public static void addAuthListener(AuthListener l) {
        sAuthListeners.add(l);
    }

    public static void removeAuthListener(AuthListener l) {
        sAuthListeners.remove(l);
    }

    public static void addLogoutListener(LogoutListener l) {
        sLogoutListeners.add(l);
    }

    public static void removeLogoutListener(LogoutListener l) {
        sLogoutListeners.remove(l);
    }

    public static void onLoginSuccess() {
        // Walks a copy, so a listener may remove itself meanwhile; the SDK sample walks the list
        // itself.
        for (AuthListener l : new ArrayList<AuthListener>(sAuthListeners)) {
            l.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener l : new ArrayList<AuthListener>(sAuthListeners)) {
            l.onAuthFail(error);
        }
    }

    public static void onLogoutBegin() {
        for (LogoutListener l : new ArrayList<LogoutListener>(sLogoutListeners)) {
            l.onLogoutBegin();
        }
    }

    public static void onLogoutFinish() {
        for (LogoutListener l : new ArrayList<LogoutListener>(sLogoutListeners)) {
            l.onLogoutFinish();
        }
    }
}
