/* Stand-in for Twitter Kit's TwitterAuthClient (sign-in service stand-in): the email is the one
 * stub.twitter.email sets; without it the request fails. Callbacks run on the main thread. */
package com.twitter.sdk.android.core.identity;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public void requestEmail(TwitterSession session, final Callback<String> callback) {
        final String email = System.getProperty("stub.twitter.email");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (email != null) {
                    callback.success(new Result<>(email));
                } else {
                    callback.failure(new TwitterException("email not shared"));
                }
            }
        });
    }
}
