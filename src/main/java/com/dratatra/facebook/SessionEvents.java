package com.dratatra.facebook;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Listeners for the Facebook session, shared by all activities. FacebookPeer raises the events;
 * listeners run on the thread that raises them. A listener added twice is held once, and a
 * listener may remove itself or others while an event is being delivered.
 */
public class SessionEvents {

    private static final CopyOnWriteArraySet<AuthListener> mAuthListeners =
        new CopyOnWriteArraySet<AuthListener>();
    private static final CopyOnWriteArraySet<LogoutListener> mLogoutListeners =
        new CopyOnWriteArraySet<LogoutListener>();

    public static void addAuthListener(AuthListener listener) {
        mAuthListeners.add(listener);
    }

    public static void removeAuthListener(AuthListener listener) {
        mAuthListeners.remove(listener);
    }

    public static void addLogoutListener(LogoutListener listener) {
        mLogoutListeners.add(listener);
    }

    public static void removeLogoutListener(LogoutListener listener) {
        mLogoutListeners.remove(listener);
    }

    public static void onLoginSuccess() {
        for (AuthListener listener : mAuthListeners) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : mAuthListeners) {
            listener.onAuthFail(error);
        }
    }

    public static void onLogoutBegin() {
        for (LogoutListener l : mLogoutListeners) {
            l.onLogoutBegin();
        }
    }

    public static void onLogoutFinish() {
        for (LogoutListener l : mLogoutListeners) {
            l.onLogoutFinish();
        }
    }

    public static void onLogoutFail() {
        for (LogoutListener l : mLogoutListeners) {
            l.onLogoutFail();
        }
    }

    /**
     * Told the outcome of a login.
     */
    public static interface AuthListener {

        public void onAuthSucceed();

        /**
         * error is the reason given, e.g. "Action Canceled".
         */
        public void onAuthFail(String error);
    }

    /**
     * Told when a logout starts and how it ends.
     */
    public static interface LogoutListener {

        public void onLogoutBegin();

        public void onLogoutFinish();

        public void onLogoutFail();
    }
}
