package me.about.api.model;

import com.google.gson.annotations.Expose;

/**
 * One introduction: its metadata, and the user when the contact has an account.
 */
public class Contact {
    @Expose
    private Metadata metadata;
    @Expose
    private User user;

    public Metadata getMetadata() {
        return metadata;
    }

    public User getUser() {
        return user;
    }
}
