/* Stand-in for Twitter Kit's User model (sign-in service stand-in). */
package com.twitter.sdk.android.core.models;

public class User {
    public final String screenName;
    public final String name;
    public final String email;
    public final String location;
    public final String profileImageUrl;

    public User(String screenName, String name, String email, String location, String profileImageUrl) {
        this.screenName = screenName;
        this.name = name;
        this.email = email;
        this.location = location;
        this.profileImageUrl = profileImageUrl;
    }
}
