/*
 * Base for the API's Volley requests. A subclass parses the reply, and Volley hands the parsed
 * value to deliverResponse. deliverResponse passes it on to the listener when one was given.
 * Errors go to the error listener that the constructor gives to Volley.
 */
package me.about.api;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

/**
 * A Volley request whose parsed reply goes to its listener. The body, when there is one, is sent
 * as UTF-8 text.
 */
public abstract class BaseRequest<T> extends Request<T> {

    private final Response.Listener<T> listener;
    private final String body;

    public BaseRequest(int method, String url, String body, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body sends no body. UTF-8 is a charset that every Java platform must support.
            return body == null ? null : body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    protected void logJson(String json) {
        if (Constants.DEBUG) {
            Log.d(AboutMe.TAG, getUrl() + " -> " + json);
        }
    }
}
