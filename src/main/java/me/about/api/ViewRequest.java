/*
 * Fetches a user with a GET to the user/view path and parses the JSON body into a ViewResponse,
 * which holds both the user fields and the status and error fields. The constructor always asks
 * for the extended form. parseNetworkResponse decodes the body, logs it, then checks it with
 * ErrorUtil.
 */
package me.about.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import me.about.api.model.ViewResponse;
import me.about.api.util.EncodeUtil;
import me.about.api.util.ErrorUtil;

public class ViewRequest extends BaseRequest<ViewResponse> {

    /**
     * As in ValidateRequest, the username is encoded; unlike it, no token is sent.
     */
    public static String url(final String username,
                             final boolean extended,
                             String clientId) {
        final StringBuilder builder = new StringBuilder();
        builder.append(Constants.ENDPOINT);
        builder.append(PATH);
        builder.append(EncodeUtil.encode(username));
        builder.append("?client_id=");
        builder.append(clientId);
        // When extended is false nothing is added, so the query ends after client_id; with
        // clientId "c" and extended true the tail is "?client_id=c&extended=true".
        if (extended) {
            builder.append("&extended=true");
        }

        return builder.toString();
    }

    private static final String PATH = "/json/user/view/";
    private Gson gson = new Gson();

    public ViewRequest(String username, String clientId,
                       Response.Listener<ViewResponse> listener,
                       Response.ErrorListener errorListener) {
        // Always passes extended as true, so this constructor cannot ask for the short form.
        super(Method.GET, url(username, true, clientId), null, listener, errorListener);

    }

    @Override
    protected Response<ViewResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            final String jsonString =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            logJson(jsonString);
            final ViewResponse viewResponse =
                    gson.fromJson(jsonString, ViewResponse.class);
            // ViewResponse implements IBaseResponse itself, so its status and error values come
            // from the same top-level JSON object as the user data.
            if (!ErrorUtil.hasError(viewResponse)) {
                return Response.success(viewResponse,
                        HttpHeaderParser.parseIgnoreCacheHeaders(response));
            } else {
                return Response.error(ErrorUtil.getError(viewResponse));
            }
        } catch (final UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (final JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }

    }
}
