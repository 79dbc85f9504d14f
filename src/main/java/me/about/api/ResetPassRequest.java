/*
 * Asks the server to reset a user's password with one POST request and parses the JSON reply into
 * a BaseResponse. The URL is built once by url. parseNetworkResponse decodes the body with the
 * header charset and routes flagged replies and parse failures to the error listener.
 */
package me.about.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import me.about.api.model.BaseResponse;
import me.about.api.util.EncodeUtil;
import me.about.api.util.ErrorUtil;

public class ResetPassRequest extends BaseRequest<BaseResponse> {
    
    /**
     * There is no trailing slash because the identifier travels as a query parameter rather than a
     * path segment.
     */
    private static final String PATH = "/json/user/reset";
    private Gson gson = new Gson();

    /**
     * Make request for reset pass using username/identifier.
     */
    public ResetPassRequest(String username, String clientId,
            Response.Listener<BaseResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url(username, clientId), null, listener, errorListener);
    }

    /**
     * Url for request with username/identifier.
     */
    public static String url(String username, String clientId) {
        // For "ann" and client "c" this gives ENDPOINT/json/user/reset?identifier= plus encoded
        // "ann", then &client_id=c. clientId is appended as given.
        StringBuilder builder = new StringBuilder();
        builder.append(Constants.ENDPOINT).append(PATH).append("?identifier=")
                .append(EncodeUtil.encode(username))
                .append("&client_id=").append(clientId);
        return builder.toString();
    }

    @Override
    protected Response<BaseResponse> parseNetworkResponse(NetworkResponse response) {
        Response<BaseResponse> parsed;
        try {
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            logJson(json);
            BaseResponse result = gson.fromJson(json, BaseResponse.class);

            // A reply that parses but that ErrorUtil flags goes to the error listener.
            if (ErrorUtil.hasError(result)) {
                parsed = Response.error(ErrorUtil.getError(result));
            } else {
                parsed = Response.success(result,
                        HttpHeaderParser.parseIgnoreCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            parsed = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            parsed = Response.error(new ParseError(e));
        }
        return parsed;
    }
}
