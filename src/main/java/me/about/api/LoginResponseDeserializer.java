/*
 * Deserializes a login response from a JSON object by creating a new LoginResponse and returning
 * it. Along the way it walks the optional shared and shared_with arrays. It decodes each value of
 * each array element as a Contact through the Gson context and collects them by key into local
 * maps.
 */
package me.about.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import me.about.api.model.Contact;
import me.about.api.model.LoginResponse;

/**
 * Deserializes login responses.
 *
 */
public class LoginResponseDeserializer implements JsonDeserializer<LoginResponse> {

    @Override
    public LoginResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        LoginResponse result = new LoginResponse();
        Map<String, Contact> shared = new HashMap<String, Contact>();
        Map<String, Contact> sharedWith = new HashMap<String, Contact>();

        // The root must be a JSON object; getAsJsonObject throws IllegalStateException otherwise.
        JsonObject jsonResults = json.getAsJsonObject();
        
        if (jsonResults.has("shared")) {
            JsonArray jsonShared = jsonResults.getAsJsonArray("shared");
            for (int i = 0; i < jsonShared.size(); i++) {
                // Every array element must itself be a JSON object, or this cast throws
                // ClassCastException.
                JsonObject jsonSharedItem = (JsonObject) jsonShared.get(i);
                for (Map.Entry<String, JsonElement> entry : jsonSharedItem.entrySet()) {
                    String key = entry.getKey();
                    JsonElement value = entry.getValue();
                    Contact contact = context.deserialize(value, Contact.class);
                    // Keys from all elements merge into one map, so a key that appears again
                    // replaces the earlier contact.
                    shared.put(key, contact);
                }
            }
        }
        
        if (jsonResults.has("shared_with")) {
            JsonArray jsonShared = jsonResults.getAsJsonArray("shared_with");
            for (int i = 0; i < jsonShared.size(); i++) {
                JsonObject jsonSharedItem = (JsonObject) jsonShared.get(i);
                for (Map.Entry<String, JsonElement> entry : jsonSharedItem.entrySet()) {
                    String key = entry.getKey();
                    JsonElement value = entry.getValue();
                    Contact contact = context.deserialize(value, Contact.class);
                    sharedWith.put(key, contact);
                }
            }
        }
        
        return result;
    }
}
