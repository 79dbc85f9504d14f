package me.about.api.model;

/**
 * The reply to create has the same form as the reply to login.
 */
public class CreateResponse extends LoginResponse {
}
