/*
 * Fetches a user's introductions with one GET request and parses the JSON reply into an
 * IntroductionResponse. Any Results value in the reply is built by IntroductionDeserializer
 * through the Gson configured on each instance. The URL is fixed at construction by url.
 * parseNetworkResponse later decodes the body with the header charset and reports either the
 * parsed object or an error.
 */
package me.about.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import me.about.api.model.IntroductionResponse;
import me.about.api.model.Results;
import me.about.api.util.EncodeUtil;
import me.about.api.util.ErrorUtil;

public class IntroductionRequest extends BaseRequest<IntroductionResponse> {
    
    private static final String PATH = "/json/user/introduction/";
    
    private Gson gson = new GsonBuilder()
            .registerTypeAdapter(Results.class, new IntroductionDeserializer())
            .create();

    public IntroductionRequest(String username, String clientId,
            String token, Response.Listener<IntroductionResponse> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, url(username, clientId, token), null, listener, errorListener);
    }

    /**
     * Only the username passes through EncodeUtil; clientId and token are appended as given. For
     * example: ENDPOINT/json/user/introduction/ plus encoded "ann", then
     * ?client_id=c&token=t&extended=true.
     */
    public static String url(String username, String clientId, String token) {
        StringBuilder builder = new StringBuilder();
        builder.append(Constants.ENDPOINT).append(PATH).append(EncodeUtil.encode(username))
                .append("?client_id=").append(clientId).append("&token=").append(token)
                .append("&extended=true");
        return builder.toString();
    }

    @Override
    protected Response<IntroductionResponse> parseNetworkResponse(NetworkResponse response) {
        Response<IntroductionResponse> parsed;
        try {
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            logJson(json);
            IntroductionResponse result = gson.fromJson(json, IntroductionResponse.class);
            
            // Parsed replies that ErrorUtil flags are sent to the error listener; JSON syntax or
            // charset failures become a ParseError below.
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
