/*
 * Stand-in for the FullContact4j client (the person-lookup server can't be had here). It looks a
 * person up for real, by email or Twitter name, in the JSON file that the system property
 * stub.fullcontact.data names (see PersonResponse for its form). An unknown person, or no data
 * set, is a failure. Callbacks run on the main thread.
 */
package com.fullcontact.api.libs.fullcontact4j;

import android.os.Handler;
import android.os.Looper;

import com.fullcontact.api.libs.fullcontact4j.http.FCCallback;
import com.fullcontact.api.libs.fullcontact4j.http.person.PersonRequest;
import com.fullcontact.api.libs.fullcontact4j.http.person.PersonResponse;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import java.io.FileReader;
import java.io.Reader;

public class FullContact {

    public static Builder withApiKey(String apiKey) {
        return new Builder();
    }

    public static class Builder {
        public Builder httpClient(OkHttpClient client) {
            return this;
        }

        public FullContact build() {
            return new FullContact();
        }
    }

    public PersonRequest.Builder buildPersonRequest() {
        return new PersonRequest.Builder();
    }

    public void sendRequest(final PersonRequest request, final FCCallback<PersonResponse> callback) {
        PersonResponse found = null;
        String error = "no person data set";
        String data = System.getProperty("stub.fullcontact.data");
        if (data != null) {
            error = "person not found";
            try (Reader reader = new FileReader(data)) {
                for (PersonResponse person : new Gson().fromJson(reader, PersonResponse[].class)) {
                    if ((request.email != null && request.email.equalsIgnoreCase(person.email))
                            || (request.twitterName != null && request.twitterName.equalsIgnoreCase(person.twitter))) {
                        found = person;
                    }
                }
            } catch (Exception e) {
                error = e.toString();
            }
        }
        final PersonResponse person = found;
        final String message = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (person != null) {
                    callback.success(person);
                } else {
                    callback.failure(new FullContactException(message));
                }
            }
        });
    }
}
