/*
 * Plain Gson model for one record's metadata: strings for contact details, a nested Location and
 * an account flag. SerializedName maps the snake_case JSON keys onto camelCase fields.
 */
package me.about.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Metadata {
    @Expose
    private String added;
    /**
     * Read from email_share and kept as a String, not a boolean.
     */
    @Expose
    @SerializedName("email_share")
    private String emailShare;
    @Expose
    private Location location;
    @Expose
    @SerializedName("user_name")
    private String userName;
    @Expose
    private String email;
    @Expose
    private String phone;
    /**
     * A Boolean wrapper, so a reply without has_account leaves it null rather than false; unboxing
     * the result of getHasAccount would then throw.
     */
    @Expose
    @SerializedName("has_account")
    private Boolean hasAccount;

    /**
     * Prints every field, email and phone included, and uses Location's own toString for the
     * nested object.
     */
    @Override
    public String toString() {
        return "Metadata{" +
            "added='" + added + '\'' +
            ", emailShare='" + emailShare + '\'' +
            ", location=" + location +
            ", userName='" + userName + '\'' +
            ", email='" + email + '\'' +
            ", phone='" + phone + '\'' +
            ", hasAccount=" + hasAccount +
            '}';
    }

    public String getAdded() {
        return added;
    }

    public void setAdded(final String added) {
        this.added = added;
    }

    public String getEmailShare() {
        return emailShare;
    }

    public void setEmailShare(final String emailShare) {
        this.emailShare = emailShare;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(final Location location) {
        this.location = location;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public Boolean getHasAccount() {
        return hasAccount;
    }

    public void setHasAccount(final Boolean hasAccount) {
        this.hasAccount = hasAccount;
    }
}
