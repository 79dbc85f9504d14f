/*
 * Stand-in for Twitter Kit's TwitterApiClient (the Twitter API can't be had here). getService
 * makes a service whose "show" call answers with the account the stub.twitter.* properties
 * describe when the id or screen name asked for is that account's, and fails otherwise.
 * Callbacks run on the main thread.
 */
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.models.User;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TwitterApiClient {

    private final TwitterSession session;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    @SuppressWarnings("unchecked")
    protected <T> T getService(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (!method.getName().equals("show")) {
                    throw new UnsupportedOperationException(method.getName());
                }
                final Callback<User> callback = (Callback<User>) args[args.length - 1];
                Long userId = (Long) args[0];
                String screenName = (String) args[1];
                TwitterSession account = TwitterSession.fromSettings();
                final boolean found = session != null && account != null
                        && (userId != null ? userId == account.getUserId() : account.getUserName().equals(screenName));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (found) {
                            callback.success(new Result<>(new User(TwitterSession.setting("screen_name"),
                                    TwitterSession.setting("name"), TwitterSession.setting("email"),
                                    TwitterSession.setting("location"), TwitterSession.setting("picture"))));
                        } else {
                            callback.failure(new TwitterException("users/show: no such user"));
                        }
                    }
                });
                return null;
            }
        });
    }
}
