/*
 * A search reply: the matching users, read from the result key, or null when that key is absent.
 */
package me.about.api.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class SearchResponse extends BaseResponse {
    @Expose
    private List<User> result;

    public List<User> getResult() {
        return result;
    }
}
