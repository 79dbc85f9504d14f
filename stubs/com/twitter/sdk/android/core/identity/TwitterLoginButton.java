/*
 * Stand-in for Twitter Kit's TwitterLoginButton (a sign-in service that can't be had here). A
 * click signs in at once as the account the stub.twitter.* properties describe, then calls the
 * click listener that the app set, as the real button does.
 */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

    private Callback<TwitterSession> callback;
    private OnClickListener onClickListener;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final android.view.View view) {
                final TwitterSession session = TwitterSession.fromSettings();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (session != null) {
                            callback.success(new Result<>(session));
                        } else {
                            callback.failure(new TwitterException("no Twitter account set"));
                        }
                    }
                });
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.onClickListener = listener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
