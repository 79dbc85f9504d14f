/*
 * Stand-in for the Facebook SDK's ImageRequest. A profile picture's address is the one that
 * stub.facebook.picture sets, whatever the size asked for.
 */
package com.facebook.internal;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;

public class ImageRequest {

    public interface Callback {
        void onCompleted(ImageResponse response);
    }

    final URI uri;
    final Callback callback;
    volatile boolean cancelled;

    private ImageRequest(URI uri, Callback callback) {
        this.uri = uri;
        this.callback = callback;
    }

    /**
     * Ignores userId, width and height; the real SDK builds a Graph API picture address from them.
     */
    public static URI getProfilePictureUrl(String userId, int width, int height) throws URISyntaxException {
        String picture = System.getProperty("stub.facebook.picture");
        if (picture == null) {
            throw new URISyntaxException("", "no picture set for Facebook user " + userId);
        }
        return new URI(picture);
    }

    public static class Builder {
        private final URI uri;
        private Callback callback;

        public Builder(Context context, URI uri) {
            this.uri = uri;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setCallerTag(Object tag) {
            return this;
        }

        public ImageRequest build() {
            return new ImageRequest(uri, callback);
        }
    }
}
