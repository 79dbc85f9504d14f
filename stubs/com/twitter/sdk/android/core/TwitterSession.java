/*
 * Stand-in for Twitter Kit's TwitterSession (a sign-in service that can't be had here): the
 * account is the one the stub.twitter.* system properties describe.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;

    TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    /**
     * The account set for this run, or null when stub.twitter.id is not set.
     */
    public static TwitterSession fromSettings() {
        String id = setting("id");
        return id == null ? null : new TwitterSession(
                new TwitterAuthToken(setting("token"), setting("secret")), Long.parseLong(id), setting("screen_name"));
    }

    static String setting(String name) {
        return System.getProperty("stub.twitter." + name);
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
