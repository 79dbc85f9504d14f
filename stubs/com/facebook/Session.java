/*
 * Stand-in for the Facebook SDK's Session (a sign-in service that can't be had here). Opening
 * signs in at once as the account named by stub.facebook.id and stub.facebook.token; with no id
 * set the login fails. Callbacks run on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        /**
         * Permissions are ignored here; the real SDK requests them.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public static Session getActiveSession() {
        return activeSession;
    }

    static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Always opens from the properties, whatever allowLoginUI is; the real SDK, with allowLoginUI
     * false, opens only from a cached token.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
            StatusCallback callback) {
        Session session = new Session();
        activeSession = session;
        session.open(callback);
        return session;
    }

    public void openForRead(OpenRequest request) {
        open(request.callback);
    }

    private void open(final StatusCallback callback) {
        if (Settings.get("id") != null) {
            state = SessionState.OPENED;
            accessToken = Settings.get("token");
        } else {
            state = SessionState.CLOSED_LOGIN_FAILED;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.call(Session.this, state,
                            state.isOpened() ? null : new IllegalStateException("no Facebook account set"));
                }
            }
        });
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Only resets state and token; no callback hears of the close, unlike the real SDK.
     */
    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
    }
}
