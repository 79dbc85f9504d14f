/* Stand-in for Play services' Person (sign-in service stand-in). */
package com.google.android.gms.plus.model.people;

/**
 * This is a class with a public constructor, whereas Play services' Person is an interface.
 */
public class Person {
    private final String displayName;
    private final Image image;
    private final String currentLocation;

    public Person(String displayName, String imageUrl, String currentLocation) {
        this.displayName = displayName;
        this.image = new Image(imageUrl);
        this.currentLocation = currentLocation;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Image getImage() {
        return image;
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
