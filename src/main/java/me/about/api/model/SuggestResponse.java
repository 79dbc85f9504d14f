/*
 * A reply that carries a single username, read from the username key.
 */
package me.about.api.model;

import com.google.gson.annotations.Expose;

public class SuggestResponse extends BaseResponse {
    @Expose
    private String username;

    public String getUsername() {
        return username;
    }
}
