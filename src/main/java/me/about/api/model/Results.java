/*
 * Holds two maps of Contact objects keyed by string, read from the "shared" and "shared_with" JSON
 * keys.
 */
package me.about.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class Results {

    /**
     * Gson uses the implicit no-arg constructor, so a reply without this key leaves an empty map
     * rather than null; an explicit JSON null or a setter call can still make it null.
     */
    @Expose
    private Map<String, Contact> shared = new HashMap<String, Contact>();
    @Expose
    @SerializedName("shared_with")
    private Map<String, Contact> sharedWith = new HashMap<String, Contact>();

    @Override
    public String toString() {
        return "Results{" +
            "shared=" + shared +
            ", sharedWith=" + sharedWith +
            '}';
    }

    public Map<String, Contact> getShared() {
        return shared;
    }

    public void setShared(final Map<String, Contact> shared) {
        this.shared = shared;
    }

    public Map<String, Contact> getSharedWith() {
        return sharedWith;
    }

    public void setSharedWith(final Map<String, Contact> sharedWith) {
        this.sharedWith = sharedWith;
    }

}
