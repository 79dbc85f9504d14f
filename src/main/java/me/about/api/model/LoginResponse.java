/*
 * A user-info reply that also carries the token from the access_token key. The setter, from
 * HasAccessToken, lets code set or replace the token after parsing.
 */
package me.about.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse extends UserInfoResponse implements HasAccessToken {
    @Expose
    @SerializedName("access_token")
    private String accessToken;

    @Override
    public void setAccessToken(final String token) {
        this.accessToken = token;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }
}
