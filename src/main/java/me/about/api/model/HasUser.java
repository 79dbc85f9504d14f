/*
 * Lets any model hold and expose a User through one shared interface.
 */
package me.about.api.model;

public interface HasUser {
    void setUser(final User user);
    User getUser();
}
