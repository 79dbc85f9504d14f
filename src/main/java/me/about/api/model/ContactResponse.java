/*
 * A reply that holds a contact's email and phone; User nests one under its contact key.
 */
package me.about.api.model;

import com.google.gson.annotations.Expose;

public class ContactResponse extends BaseResponse {
    @Expose
    private String email;
    @Expose
    private String phone;

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
