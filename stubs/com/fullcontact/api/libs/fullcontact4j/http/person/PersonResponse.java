/*
 * Stand-in for FullContact4j's PersonResponse: one person of the data file that
 * stub.fullcontact.data names, in the form
 * [{"email": "...", "twitter": "...", "givenName": "...", "familyName": "...",
 *   "locationGeneral": "...", "photos": ["url", ...]}].
 */
package com.fullcontact.api.libs.fullcontact4j.http.person;

import java.util.ArrayList;
import java.util.List;

public class PersonResponse {
    public String email;
    public String twitter;
    String givenName;
    String familyName;
    String locationGeneral;
    List<String> photos = new ArrayList<>();

    public ContactInfo getContactInfo() {
        return new ContactInfo();
    }

    public Demographics getDemographics() {
        return new Demographics();
    }

    public List<Photo> getPhotos() {
        List<Photo> list = new ArrayList<>();
        for (String url : photos) {
            list.add(new Photo(url));
        }
        return list;
    }

    public class ContactInfo {
        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }
    }

    public class Demographics {
        public String getLocationGeneral() {
            return locationGeneral;
        }
    }

    public static class Photo {
        private final String url;

        Photo(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
