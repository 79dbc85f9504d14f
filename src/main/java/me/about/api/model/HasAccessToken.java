/*
 * Lets any model carry an access token through one shared setter and getter.
 */
package me.about.api.model;

public interface HasAccessToken {
    void setAccessToken(final String token);

    String getAccessToken();
}
