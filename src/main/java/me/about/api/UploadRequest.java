/*
 * Uploads one bitmap as a JPEG in a multipart POST and turns the JSON reply into a BaseResponse.
 * The constructor compresses the image once and wraps it in a MultipartEntity, then sets a longer
 * timeout through init. Volley later reads getBodyContentType and getBody from that entity and
 * hands the reply to parseNetworkResponse. Only replies that ErrorUtil accepts reach
 * deliverResponse and the listener.
 */
package me.about.api;

import android.graphics.Bitmap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import me.about.api.model.BaseResponse;
import me.about.api.util.ErrorUtil;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;

public class UploadRequest extends Request<BaseResponse> {

    /**
     * Appends clientId and token as given; for clientId "c" and token "t" the tail is
     * "/json/user/upload/?client_id=c&token=t".
     */
    public static String url(final String clientId, final String token) {
        final StringBuilder builder = new StringBuilder();
        builder.append(Constants.ENDPOINT);
        builder.append(PATH);
        builder.append("?client_id=");
        builder.append(clientId);
        builder.append("&token=");
        builder.append(token);
        return builder.toString();
    }

    private static final String PATH = "/json/user/upload/";

    private static final String TAG = "Request";
    /**
     * 30 * 1000 = 30000 ms, used as the initial timeout of the retry policy.
     */
    private static final int SO_TIMEOUT = 30 * 1000;

    private final Response.Listener<BaseResponse> listener;

    private Gson gson = new Gson();

    /**
     * Nothing in this class reads it; it exists only through its getter and setter.
     */
    private long startTime;
    private MultipartEntity entity;

    public UploadRequest(final Bitmap bitmap,
                         final String clientId,
                         final String apiKey,
                         final Response.Listener<BaseResponse> listener,
                         final Response.ErrorListener errorListener) {
        // The apiKey argument travels as the token query value.
        super(Method.POST, url(clientId, apiKey), errorListener);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail and gives the largest output; it runs on whichever
        // thread builds the request.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        final byte[] files = baos.toByteArray();

        entity = new MultipartEntity();
        // Part name, type and file name are fixed, so every upload is sent as background.jpg under
        // user_background.
        entity.addPart("user_background", new ByteArrayBody(files, "image/jpg", "background.jpg"));

        this.listener = listener;
        init();
    }

    private void init() {
        // Raises the timeout to 30 s and keeps Volley's default retry count and backoff
        // multiplier.
        setRetryPolicy(
            new DefaultRetryPolicy(SO_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected Response<BaseResponse> parseNetworkResponse(final NetworkResponse response) {
        try {
            final String jsonString =
                new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            logJson(jsonString);
            final BaseResponse baseResponse =
                gson.fromJson(jsonString, BaseResponse.class);
            // A reply that parses cleanly still becomes an error when ErrorUtil.hasError reports
            // one.
            if (!ErrorUtil.hasError(baseResponse)) {
                return Response.success(baseResponse,
                    HttpHeaderParser.parseIgnoreCacheHeaders(response));
            } else {
                return Response.error(ErrorUtil.getError(baseResponse));
            }
        } catch (final UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (final JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public String getBodyContentType() {
        // MultipartEntity puts its boundary into this value, so the header and getBody must come
        // from the same entity.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        } catch (final IOException e) {
            // On failure the error is only logged, and whatever bytes were already written are
            // returned.
            VolleyLog.wtf("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }

    @Override
    protected void deliverResponse(final BaseResponse response) {
        listener.onResponse(response);
    }

    /**
     * Empty here, so nothing is logged unless a subclass overrides it; it runs before Gson
     * parsing.
     */
    protected void logJson(final String jsonString) {
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }
}
