/*
 * City and country as Gson reads them from a reply. Either stays null when its key is absent, and
 * toString then prints null.
 */
package me.about.api.model;

import com.google.gson.annotations.Expose;

public class Location {
    @Expose
    private String city;
    @Expose
    private String country;

    @Override
    public String toString() {
        return "Location{" +
            "city='" + city + '\'' +
            ", country='" + country + '\'' +
            '}';
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }
}
