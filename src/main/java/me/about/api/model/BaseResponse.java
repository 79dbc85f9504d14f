/*
 * Gson maps the three envelope keys onto these fields, and subclasses add their payload fields
 * beside them. The getters come from IBaseResponse, so code can read any reply's status and error
 * through one type. The boxed Integers stay null when a key is absent, so a missing status is not
 * confused with 0.
 */
package me.about.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The status and error envelope that every reply carries.
 */
public class BaseResponse implements IBaseResponse {
    @Expose
    protected Integer status;
    @Expose
    @SerializedName("error_message")
    protected String errorMessage;
    @Expose
    @SerializedName("error_code")
    protected Integer errorCode;

    @Override
    public String toString() {
        return "BaseResponse{" +
            "status=" + status +
            ", errorMessage='" + errorMessage + '\'' +
            ", errorCode=" + errorCode +
            '}';
    }

    @Override
    public Integer getStatus() {
        return status;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public Integer getErrorCode() {
        return errorCode;
    }

    /**
     * Only status has a setter; the error fields are set only from the JSON.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }
}
