/*
 * Gson model for one website entry: a display name, several URLs, two icon URLs, a platform, a
 * token and an id, all kept as strings.
 */
package me.about.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Website {
    /**
     * SerializedName maps the snake_case keys; fields without it, such as token, platform and id,
     * must match their JSON key exactly.
     */
    @Expose
    @SerializedName("display_name")
    private String displayName;
    @Expose
    private String token;
    @Expose
    @SerializedName("site_url")
    private String siteUrl;
    @Expose
    @SerializedName("modal_url")
    private String modalUrl;
    @Expose
    private String platform;
    @Expose
    @SerializedName("service_url")
    private String serviceUrl;
    /**
     * icon84_url and icon42_url are separate keys with separate fields, and nothing here chooses
     * between them.
     */
    @Expose
    @SerializedName("icon84_url")
    private String icon84Url;
    @Expose
    @SerializedName("icon42_url")
    private String icon42Url;
    /**
     * A String field, so Gson reads a numeric id in the JSON as its text.
     */
    @Expose
    private String id;

    /**
     * Includes token in the output, and prints id without the quotes used for the other strings.
     */
    @Override
    public String toString() {
        return "Website{" +
            "displayName='" + displayName + '\'' +
            ", token='" + token + '\'' +
            ", siteUrl='" + siteUrl + '\'' +
            ", modalUrl='" + modalUrl + '\'' +
            ", platform='" + platform + '\'' +
            ", serviceUrl='" + serviceUrl + '\'' +
            ", icon84Url='" + icon84Url + '\'' +
            ", icon42Url='" + icon42Url + '\'' +
            ", id=" + id +
            '}';
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(final String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public String getModalUrl() {
        return modalUrl;
    }

    public void setModalUrl(final String modalUrl) {
        this.modalUrl = modalUrl;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(final String platform) {
        this.platform = platform;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(final String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getIcon84Url() {
        return icon84Url;
    }

    public void setIcon84Url(final String icon84Url) {
        this.icon84Url = icon84Url;
    }

    public String getIcon42Url() {
        return icon42Url;
    }

    public void setIcon42Url(final String icon42Url) {
        this.icon42Url = icon42Url;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

}
