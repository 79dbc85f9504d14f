/*
 * Sends a GET request that asks the server to remove one contact from a user's introductions, and
 * parses the JSON reply into an IntroductionResponse. The removal is signalled by the delete=1
 * query parameter, not by the HTTP method. url builds the address before construction, and
 * parseNetworkResponse decodes, parses and classifies the reply.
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

public class IntroductionDeleteRequest extends BaseRequest<IntroductionResponse> {

    private static final String PATH = "/json/user/introduction/";
    
    private Gson gson = new GsonBuilder()
            .registerTypeAdapter(Results.class, new IntroductionDeserializer())
            .create();
    
    public IntroductionDeleteRequest(String username, String contact,
            String clientId, String token, Response.Listener<IntroductionResponse> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, url(username, contact, clientId, token), null, listener, errorListener);
    }

    /**
     * For username "ann" and contact "bob" the result is ENDPOINT/json/user/introduction/ plus
     * encoded "ann", then ?client_id=…&token=…&delete=1&contact= plus encoded "bob", then
     * &extended=true. clientId and token are not passed through EncodeUtil.
     */
    public static String url(String username, String contact, String clientId, String token) {
        StringBuilder builder = new StringBuilder();
        builder.append(Constants.ENDPOINT).append(PATH).append(EncodeUtil.encode(username))
                .append("?client_id=").append(clientId).append("&token=").append(token)
                .append("&delete=1")
                .append("&contact=").append(EncodeUtil.encode(contact))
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
            
            // A parsed reply that ErrorUtil flags goes to the error listener instead of the
            // success listener.
            if (ErrorUtil.hasError(result)) {
                parsed = Response.error(ErrorUtil.getError(result));
            } else {
                parsed = Response.success(result,
                        HttpHeaderParser.parseIgnoreCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            // A charset the JVM cannot decode and malformed JSON both end up as a ParseError.
            parsed = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            parsed = Response.error(new ParseError(e));
        }
        return parsed;
    }
}
