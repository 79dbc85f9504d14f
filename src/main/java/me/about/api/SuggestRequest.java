/*
 * Sends an optional first and last name to the suggest endpoint with one GET request and parses
 * the JSON reply into a SuggestResponse. The constructor fixes the URL through url.
 * parseNetworkResponse decodes the body with the header charset, parses it with a plain Gson, and
 * reports either the parsed object or an error.
 */
package me.about.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import me.about.api.model.SuggestResponse;
import me.about.api.util.EncodeUtil;
import me.about.api.util.ErrorUtil;

public class SuggestRequest extends BaseRequest<SuggestResponse> {
    
    private static final String PATH = "/json/user/suggest";
    private Gson gson = new Gson();
    
    /**
     * Both fields are optional; a null one adds no parameter.
     */
    public static class Data {
        public String firstName;
        public String lastName;
    }
    
    public SuggestRequest(Data data, String clientId,
            Response.Listener<SuggestResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url(data, clientId), null, listener, errorListener);
    }
    
    /**
     * Url for request with data and client id.
     */
    public static String url(Data data, String clientId) {
        // No token is sent. With firstName "Ann" and lastName null the URL is
        // ENDPOINT/json/user/suggest?client_id=c&first_name= plus encoded "Ann"; with both fields
        // null it ends at client_id.
        StringBuilder builder = new StringBuilder();
        builder.append(Constants.ENDPOINT).append(PATH)
                .append("?client_id=").append(clientId);
        if (data.firstName != null) builder
                .append("&first_name=").append(EncodeUtil.encode(data.firstName));
        if (data.lastName != null) builder
                .append("&last_name=").append(EncodeUtil.encode(data.lastName));
        return builder.toString();
    }

    @Override
    protected Response<SuggestResponse> parseNetworkResponse(NetworkResponse response) {
        Response<SuggestResponse> parsed;
        try {
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            logJson(json);
            SuggestResponse result = gson.fromJson(json, SuggestResponse.class);

            // A parsed reply that ErrorUtil flags reaches the error listener; charset or JSON
            // syntax failures become a ParseError.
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
