/*
 * Stand-in for the Facebook SDK's login session: Facebook sign-in is a service that can't be had
 * here. No session exists until a test opens one with setActiveSession; closing it ends it.
 */
package com.facebook;

import android.content.Context;

public class Session {

    private static Session activeSession;

    private String accessToken;
    private SessionState state = SessionState.OPENED;

    private Session(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * For tests: opens a session holding this access token as the active one; null clears it.
     */
    public static void setActiveSession(String accessToken) {
        // The SDK's setActiveSession takes a Session object; this one builds an opened session
        // from a bare token.
        activeSession = accessToken == null ? null : new Session(accessToken);
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * The cached session is the active one while it is open.
     */
    public static Session openActiveSessionFromCache(Context context) {
        return activeSession != null && activeSession.isOpened() ? activeSession : null;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void close() {
        state = SessionState.CLOSED;
    }

    public void closeAndClearTokenInformation() {
        close();
        accessToken = null;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }
}
