/*
 * Profile data of one user, as Gson reads it from a reply. @SerializedName maps the snake_case
 * keys onto camelCase fields. Most fields have both a getter and a setter, so code can build or
 * edit a user. contact has only a getter, so it is filled from the JSON alone. toString lists
 * every field except contact.
 */
package me.about.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Every field is nullable and stays null when its key is missing from the JSON; contact holds
 * the email and phone.
 */
public class User {

    /**
     * Read from user_name. All the String fields below default to null when the reply leaves their
     * key out.
     */
    @Expose
    @SerializedName("user_name")
    private String userName;
    /**
     * Read from email_address. contact has its own email field under a different key, and nothing
     * here ties the two together.
     */
    @Expose
    @SerializedName("email_address")
    private String emailAddress;
    @Expose
    @SerializedName("mobile_background")
    private String mobileBackground;
    @Expose
    private String profile;
    @Expose
    private String bio;
    @Expose
    private String header;
    @Expose
    @SerializedName("display_name")
    private String displayName;
    @Expose
    @SerializedName("first_name")
    private String firstName;
    /**
     * The serialized name equals the field name, so renaming the field leaves the JSON key
     * unchanged.
     */
    @Expose
    @SerializedName("thumbnail2")
    private String thumbnail2;
    /**
     * Read from thumbnail4; the annotation pins the key in the same way as for thumbnail2.
     */
    @Expose
    @SerializedName("thumbnail4")
    private String thumbnail4;
    /**
     * A nested ContactResponse, so it also has the envelope fields of BaseResponse. Those stay
     * null when the nested object lacks them.
     */
    @Expose
    private ContactResponse contact;

    /**
     * Prints emailAddress and bio, so logging this object writes the user's address out.
     */
    @Override
    public String toString() {
        return "User{" +
            "userName='" + userName + '\'' +
            ", emailAddress='" + emailAddress + '\'' +
            ", mobileBackground='" + mobileBackground + '\'' +
            ", profile='" + profile + '\'' +
            ", bio='" + bio + '\'' +
            ", header='" + header + '\'' +
            ", displayName='" + displayName + '\'' +
            ", firstName='" + firstName + '\'' +
            ", thumbnail2='" + thumbnail2 + '\'' +
            ", thumbnail4='" + thumbnail4 + '\'' +
            '}';
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(final String profile) {
        this.profile = profile;
    }

    public String getBio() {
        return bio;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setBio(final String bio) {
        this.bio = bio;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public String getThumbnail4() {

        return thumbnail4;
    }

    public void setThumbnail4(final String thumbnail4) {
        this.thumbnail4 = thumbnail4;
    }

    public String getThumbnail2() {
        return thumbnail2;
    }

    public void setThumbnail2(final String thumbnail2) {
        this.thumbnail2 = thumbnail2;
    }

    public String getMobileBackground() {
        return mobileBackground;
    }

    public void setMobileBackground(final String mobileBackground) {
        this.mobileBackground = mobileBackground;
    }

    /**
     * There is no matching setter, so code that builds a User by hand leaves this null.
     */
    public ContactResponse getContact() {
        return contact;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(final String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
