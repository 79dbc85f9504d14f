/*
 * Stand-in for the Facebook SDK's ImageDownloader: it downloads the picture for real from its
 * address on a background thread and calls back on the main thread, with a null bitmap on failure.
 */
package com.facebook.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

public class ImageDownloader {

    public static void downloadAsync(final ImageRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = request.uri.toURL().openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                    // Reported as a response without a bitmap.
                }
                final ImageResponse response = new ImageResponse(bitmap);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!request.cancelled && request.callback != null) {
                            request.callback.onCompleted(response);
                        }
                    }
                });
            }
        }).start();
    }

    public static boolean cancelRequest(ImageRequest request) {
        request.cancelled = true;
        return true;
    }
}
