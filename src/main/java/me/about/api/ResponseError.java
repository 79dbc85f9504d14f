package me.about.api;

import com.android.volley.VolleyError;

/**
 * A reply whose status marks an error; the message is the server's error_message.
 */
public class ResponseError extends VolleyError {
    public ResponseError(String message) {
        super(message);
    }
}
