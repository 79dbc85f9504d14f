/*
 * Sends one GET request that submits a user's introduction details as query parameters and turns
 * the JSON reply into an IntroductionResponse. The constructor builds the URL with url before the
 * request exists. parseNetworkResponse later decodes the body and parses it with a Gson that
 * routes Results values to IntroductionDeserializer. It then yields either the parsed object or an
 * error.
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

public class IntroductionAddRequest extends BaseRequest<IntroductionResponse> {
    
    private static final String PATH = "/json/user/introduction/";
    
    /**
     * Registering IntroductionDeserializer means any Results value met while parsing an
     * IntroductionResponse is built by that deserializer rather than by field reflection.
     */
    private Gson gson = new GsonBuilder()
            .registerTypeAdapter(Results.class, new IntroductionDeserializer())
            .create();
    
    public IntroductionAddRequest(String username, Data data, String clientId,
            String token, Response.Listener<IntroductionResponse> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, url(username, data, clientId, token), null, listener, errorListener);
    }

    /**
     * Fixed parameters come first, then one parameter for each non-null Data field in declaration
     * order. For example, username "ann" with only lat 51.5 set gives
     * ENDPOINT/json/user/introduction/ plus encoded "ann", then
     * ?client_id=…&token=…&extended=true&lat=51.5. clientId and token go in as given, without
     * EncodeUtil.
     */
    public static String url(String username, Data data, String clientId, String token) {
        StringBuilder builder = new StringBuilder();
        builder.append(Constants.ENDPOINT).append(PATH).append(EncodeUtil.encode(username))
                .append("?client_id=").append(clientId).append("&token=").append(token)
                .append("&extended=true");
        // A null field adds no parameter at all.
        if (data.username != null) {
            builder.append("&user_name=").append(EncodeUtil.encode(data.username));
        }
        if (data.email != null) {
            builder.append("&email=").append(EncodeUtil.encode(data.email));
        }
        if (data.phone != null) {
            builder.append("&phone=").append(EncodeUtil.encode(data.phone));
        }
        // The Double is appended through String.valueOf, so 51.5 becomes "51.5" while 0.0001
        // becomes "1.0E-4".
        if (data.lat != null) {
            builder.append("&lat=").append(data.lat);
        }
        if (data.lon != null) {
            builder.append("&lon=").append(data.lon);
        }
        if (data.emailShare != null) {
            builder.append("&email_share=").append(EncodeUtil.encode(data.emailShare));
        }
        if (data.phoneShare != null) {
            builder.append("&phone_share=").append(EncodeUtil.encode(data.phoneShare));
        }
        return builder.toString();
    }

    /**
     * Data to be sent to server.
     */
    public static class Data {
        
        /**
         * String. User's name.
         */
        public String username;

        /**
         * String. User's email.
         */
        public String email;

        /**
         * String. User's phone number.
         */
        public String phone;

        /**
         * Double. User's latitude.
         */
        public Double lat;
        
        /**
         * Double. User's longitude.
         */
        public Double lon;
        
        /**
         * String. User's email share status.
         */
        public String emailShare;
        
        /**
         * String. User's phone share status.
         */
        public String phoneShare;
    }

    @Override
    protected Response<IntroductionResponse> parseNetworkResponse(NetworkResponse response) {
        Response<IntroductionResponse> parsed;
        try {
            // An unsupported charset name makes this constructor throw
            // UnsupportedEncodingException, which becomes a ParseError below.
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            logJson(json);
            IntroductionResponse result = gson.fromJson(json, IntroductionResponse.class);
            
            // A reply that parses but that ErrorUtil flags goes to the error listener with the
            // error ErrorUtil builds, never to the success listener.
            if (ErrorUtil.hasError(result)) {
                parsed = Response.error(ErrorUtil.getError(result));
            } else {
                parsed = Response.success(result,
                        HttpHeaderParser.parseIgnoreCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            parsed = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            // Only JsonSyntaxException is caught here; other runtime exceptions from parsing are
            // not turned into a Response.
            parsed = Response.error(new ParseError(e));
        }
        return parsed;
    }
}
