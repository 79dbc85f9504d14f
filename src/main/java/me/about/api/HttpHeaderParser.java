package me.about.api;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

/**
 * Volley's header parser, plus a cache entry made whatever the reply's cache headers say.
 */
public class HttpHeaderParser extends com.android.volley.toolbox.HttpHeaderParser {

    /**
     * The reply is stored under its URL, so the requests can copy it to another URL. It counts as
     * stale at once: the next read of that URL asks the server again.
     */
    public static Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = response.headers.get("ETag");
        entry.serverDate = now;
        entry.softTtl = now;
        entry.ttl = now;
        entry.responseHeaders = response.headers;
        return entry;
    }
}
