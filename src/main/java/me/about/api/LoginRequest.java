package me.about.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import me.about.api.model.LoginResponse;
import me.about.api.util.EncodeUtil;
import me.about.api.util.ErrorUtil;

/**
 * Logs in with a POST whose body is null. Credentials and options all travel in the query string.
 */
public class LoginRequest extends BaseRequest<LoginResponse>{
    
    private static final String PATH = "/json/user/login/";
    private Gson gson = new Gson();
    
    /**
     * Data to be sent to server.
     */
    public static class Data {
        
        /**
         * String. User's username.
         */
        public String username;
        
        /**
         * String. User's facebook id.
         */
        public String fbId;
        
        /**
         * String. User's facebook token.
         */
        public String fbToken;
        
        /**
         * String. User's password.
         */
        public String password;
        
        /**
         * Boolean. Requests the extended response.
         */
        public Boolean extended;
        
        /**
         * Boolean. Requests the user's profile.
         */
        public Boolean showProfile;
    }
    
    /**
     * Make request for login using local username and password, extended.
     */
    public LoginRequest(String username, String password, String clientId,
            Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener) {
        // Always passes showProfile false, so the URL carries no show_profile parameter.
        super(Method.POST, url(username, password, false, clientId), null, listener, errorListener);
    }
    
    /**
     * Make request for login using local username and password, optionally show full profile.
     */
    public LoginRequest(String username, String password, boolean showProfile, String clientId,
            Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url(username, password, showProfile, clientId), null, listener, errorListener);
    }
    
    /**
     * Make request for login using username and password and client id.
     * 
     * Can set extended and showProfile on data if required.
     * 
     * @param data {@link Data}
     */
    public LoginRequest(Data data, String clientId,
            Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url(data, clientId), null, listener, errorListener);
    }

    /**
     * Url for request with local username and password, extended.
     */
    public static String url(String username, String password, boolean showProfile, String clientId) {
        StringBuilder builder = new StringBuilder();
        // extended=true is always sent here. show_profile is added only when true; false adds
        // nothing rather than "&show_profile=false".
        builder.append(Constants.ENDPOINT).append(PATH).append(EncodeUtil.encode(username))
                .append("?client_id=").append(clientId)
                .append("&password=").append(EncodeUtil.encode(password))
                .append("&extended=true")
                .append("&scope=mobile&grant_type=password")
        ;
        if (showProfile)
            builder.append("&show_profile=true");
        return builder.toString();
    }
    
    /**
     * Url for request with username and password and client id.
     */
    public static String url(Data data, String clientId) {
        // Only non-null Data fields are added. username then fbId are appended to the path, so
        // setting both joins them, e.g. "ann" and "123" give ".../login/ann123". With both null
        // the path ends at "/login/". extended is sent only when set, and may be false.
        StringBuilder builder = new StringBuilder();
        builder.append(Constants.ENDPOINT).append(PATH);
        
        if (data.username != null)
            builder.append(EncodeUtil.encode(data.username));
        // fbId and fbToken are appended without EncodeUtil, unlike username and password.
        if (data.fbId != null)
            builder.append(data.fbId);
        
        builder.append("?client_id=").append(clientId);
        if (data.password != null)
            builder.append("&password=").append(EncodeUtil.encode(data.password));
        if (data.fbToken != null)
            builder.append("&fb_token=").append(data.fbToken);
        
        if (data.extended != null)
            builder.append("&extended=").append(data.extended);
        if (data.showProfile != null)
            builder.append("&show_profile=").append(data.showProfile);
        
        // Always sent last, whichever credentials are set.
        builder.append("&scope=mobile&grant_type=password");
        return builder.toString();
    }

    /**
     * A body that ErrorUtil flags reaches the error listener. Decoding or JSON failures become a
     * ParseError. Cache headers are ignored on success.
     */
    @Override
    protected Response<LoginResponse> parseNetworkResponse(NetworkResponse response) {
        Response<LoginResponse> parsed;
        try {
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            logJson(json);
            LoginResponse result = gson.fromJson(json, LoginResponse.class);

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
