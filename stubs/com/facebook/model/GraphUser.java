/* Stand-in for the Facebook SDK's GraphUser (sign-in service stand-in): the signed-in account. */
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {
    private final String id;
    private final String firstName;
    private final String lastName;
    private final String location;
    private final Map<String, Object> properties = new HashMap<>();

    public GraphUser(String id, String firstName, String lastName, String email, String location) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.location = location;
        properties.put("email", email);
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Gives the plain string here; the real GraphUser's getLocation gives a GraphPlace.
     */
    public Object getLocation() {
        return location;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public String toString() {
        return "GraphUser{id=" + id + ", " + firstName + " " + lastName + "}";
    }
}
