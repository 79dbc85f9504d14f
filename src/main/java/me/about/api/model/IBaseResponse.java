/*
 * Status and error values a reply exposes; ViewResponse implements it directly.
 */
package me.about.api.model;

public interface IBaseResponse {

    Integer getStatus();

    String getErrorMessage();

    Integer getErrorCode();
}
