/*
 * Extends User with the status, error_message and error_code values of IBaseResponse. A single
 * Gson pass therefore fills the user data and the reply status from one flat JSON object.
 * ViewRequest parses into it and checks it with ErrorUtil.
 */
package me.about.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ViewResponse extends User implements IBaseResponse {
    /**
     * Integer wrappers, so values missing from the reply stay null instead of 0.
     */
    @Expose
    protected Integer status;
    @Expose
    @SerializedName("error_message")
    protected String errorMessage;
    @Expose
    @SerializedName("error_code")
    protected Integer errorCode;

    /**
     * Appends the output of User's toString after the status fields.
     */
    @Override
    public String toString() {
        return "ViewResponse{" +
            "status=" + status +
            ", errorMessage='" + errorMessage + '\'' +
            ", errorCode=" + errorCode +
            "} " + super.toString();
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
     * These setters are not part of IBaseResponse; Gson fills the fields directly.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }
}
