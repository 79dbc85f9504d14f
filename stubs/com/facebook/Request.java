/*
 * Stand-in for the Facebook SDK's Graph API Request (sign-in service stand-in): the "me" request
 * answers, on the main thread, with the account the stub.facebook.* properties describe.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final GraphUserCallback callback;
    private final boolean opened;

    private Request(Session session, GraphUserCallback callback) {
        this.opened = session != null && session.isOpened();
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = opened ? new GraphUser(Settings.get("id"), Settings.get("first_name"),
                        Settings.get("last_name"), Settings.get("email"), Settings.get("location")) : null;
                callback.onCompleted(user, new Response());
            }
        });
    }
}
