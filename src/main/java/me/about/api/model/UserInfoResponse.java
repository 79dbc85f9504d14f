/*
 * A reply whose user key holds a User. HasUser lets code read or replace it, and LoginResponse
 * extends this class with the token.
 */
package me.about.api.model;

import com.google.gson.annotations.Expose;

public class UserInfoResponse extends BaseResponse implements HasUser {
    @Expose
    private User user;

    @Override
    public void setUser(final User user) {
        this.user = user;
    }

    @Override
    public User getUser() {
        return user;
    }
}
