/*
 * Looks up users with one GET request built from the non-null fields of a Target, and parses the
 * JSON reply into a SearchResponse. url runs inside the constructor call, so the query is fixed
 * once the request exists. parseNetworkResponse later decodes, parses and classifies the reply.
 */
package me.about.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import me.about.api.model.SearchResponse;
import me.about.api.util.EncodeUtil;
import me.about.api.util.ErrorUtil;

public class SearchRequest extends BaseRequest<SearchResponse> {
    
    private static final String PATH = "/json/users/search";
    private Gson gson = new Gson();
    
    /**
     * Search criteria: each non-null field becomes one query parameter, and null fields are
     * skipped.
     */
    public static class Target {
        public String email;
        public String username;
        public String firstName;
        public String lastName;
    }
    
    public SearchRequest(Target target, String clientId, String token,
            Response.Listener<SearchResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url(target, clientId, token), null, listener, errorListener);
    }
    
    /**
     * Url for request with search target.
     * 
     * @param token optional
     */
    public static String url(Target target, String clientId, String token) {
        // Parameters appear in a fixed order: client_id, an optional token, then email, username,
        // first_name and last_name for whichever are set, then count=1 and extended=true. With
        // only username "ann" and no token the result is
        // ENDPOINT/json/users/search?client_id=c&username= plus encoded "ann", then
        // &count=1&extended=true.
        StringBuilder builder = new StringBuilder();
        builder.append(Constants.ENDPOINT).append(PATH).append("?client_id=").append(clientId);
        // A null token is simply omitted; a non-null one is appended as given, without EncodeUtil.
        if (token != null) builder.append("&token=").append(token);
        if (target.email != null) builder.append("&email=").append(EncodeUtil.encode(target.email));
        if (target.username != null) builder.append("&username=").append(EncodeUtil.encode(target.username));
        if (target.firstName != null) builder.append("&first_name=").append(EncodeUtil.encode(target.firstName));
        if (target.lastName != null) builder.append("&last_name=").append(EncodeUtil.encode(target.lastName));
        builder.append("&count=1");
        builder.append("&extended=true");
        return builder.toString();
    }
    

    @Override
    protected Response<SearchResponse> parseNetworkResponse(NetworkResponse response) {
        Response<SearchResponse> parsed;
        try {
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            logJson(json);
            SearchResponse result = gson.fromJson(json, SearchResponse.class);

            // Flagged replies go to the error listener; charset and JSON syntax failures become a
            // ParseError.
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
