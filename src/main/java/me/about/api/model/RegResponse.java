/*
 * Gson model for a reply that adds an API key to the fields of BaseResponse.
 */
package me.about.api.model;

import com.google.gson.annotations.SerializedName;

public class RegResponse extends BaseResponse {

    @SerializedName("apikey")
    private String apiKey;

    @Override
    public String toString() {
        return "RegResponse{" +
            "apiKey='" + apiKey + '\'' +
            "} " + super.toString();
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApikey(String apikey) {
        this.apiKey = apikey;
    }
}
