/*
 * Registers a new user identifier with one POST request and parses the JSON reply into a
 * RegResponse, reporting either the parsed object or an error to the listeners.
 */
package me.about.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import me.about.api.model.RegResponse;
import me.about.api.util.ErrorUtil;

public class RegisterRequest extends BaseRequest<RegResponse> {

    public static final String PATH = "/json/user/register/";
    private Gson gson = new Gson();
    
    /**
     * Plain concatenation: identifier and clientId are inserted without EncodeUtil, so "ann" with
     * client "c" gives ENDPOINT/json/user/register/ann?client_id=c.
     */
    public static String url(String identifier, String clientId) {
        return Constants.ENDPOINT + PATH + identifier + "?client_id=" + clientId;
    }
    
    public RegisterRequest(String identifier, String clientId,
            Response.Listener<RegResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url(identifier, clientId), null, listener, errorListener);
    }

    @Override
    protected Response<RegResponse> parseNetworkResponse(NetworkResponse response) {
        Response<RegResponse> parsed;
        try {
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            logJson(json);
            RegResponse result = gson.fromJson(json, RegResponse.class);
            // ErrorUtil decides whether a parsed reply counts as a failure; if so, the listener
            // receives its error instead of the object.
            if (ErrorUtil.hasError(result)) {
                parsed = Response.error(ErrorUtil.getError(result));
            } else {
                parsed = Response.success(result,
                        HttpHeaderParser.parseIgnoreCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            // Charset and JSON syntax failures are both reported as a ParseError.
            parsed = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            parsed = Response.error(new ParseError(e));
        }
        return parsed;
    }
}
