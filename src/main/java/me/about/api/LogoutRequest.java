/*
 * Logs a user out with one POST request whose username, client id and token all travel in the URL,
 * and parses the JSON reply into a BaseResponse. The constructor builds the URL through url.
 * parseNetworkResponse decodes the body, parses it with a plain Gson, and reports success or an
 * error.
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

public class LogoutRequest extends BaseRequest<BaseResponse> {
    
    private static final String PATH = "/json/user/logout/";
    private Gson gson = new Gson();
    
    public LogoutRequest(String username, String clientId, String token,
            Response.Listener<BaseResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url(username, clientId, token), null, listener, errorListener);
    }
    
    /**
     * Url for request with username, client id and token.
     */
    public static String url(String username, String clientId, String token) {
        // Only the username goes through EncodeUtil. The result looks like
        // ENDPOINT/json/user/logout/ plus encoded "ann", then ?client_id=c&token=t, with no
        // extended flag.
        StringBuilder builder = new StringBuilder();
        builder.append(Constants.ENDPOINT).append(PATH)
                .append(EncodeUtil.encode(username))
                .append("?client_id=").append(clientId)
                .append("&token=").append(token);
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

            // A reply that ErrorUtil flags goes to the error listener; an undecodable charset or
            // malformed JSON becomes a ParseError.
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
