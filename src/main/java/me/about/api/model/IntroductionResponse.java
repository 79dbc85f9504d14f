/*
 * Gson model for a reply that adds two counts and a Results object, holding shared and shared-with
 * contact maps, to the fields of BaseResponse.
 */
package me.about.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IntroductionResponse extends BaseResponse {

    @Expose
    @SerializedName("total_count")
    private Integer totalCount;
    /**
     * Has no SerializedName, so the JSON key must be exactly "results"; if the key is absent, the
     * field stays null.
     */
    @Expose
    private Results results;
    @Expose
    @SerializedName("total_available")
    private Integer totalAvailable;

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(final Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Results getResults() {
        return results;
    }

    public void setResults(final Results results) {
        this.results = results;
    }

    public Integer getTotalAvailable() {
        return totalAvailable;
    }

    public void setTotalAvailable(final Integer totalAvailable) {
        this.totalAvailable = totalAvailable;
    }
}
