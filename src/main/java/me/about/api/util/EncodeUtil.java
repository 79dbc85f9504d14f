/*
 * URI-encodes a string with Android's Uri.encode, passing null through unchanged.
 */
package me.about.api.util;

import android.net.Uri;

public class EncodeUtil {

    public static String encode(String data) {
        return (data == null ? null : Uri.encode(data));
    }

}
