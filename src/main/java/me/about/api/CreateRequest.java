/*
 * Builds the account creation POST: the password goes in the form body, every other field goes in
 * the URL query, and the reply is parsed into a CreateResponse or a Volley error. AboutMe.create
 * calls url() again with the same Data and key to find the cached reply, so url() must return the
 * same string for the same input.
 */
package me.about.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import me.about.api.model.CreateResponse;
import me.about.api.util.EncodeUtil;
import me.about.api.util.ErrorUtil;

public class CreateRequest extends BaseRequest<CreateResponse> {

    private static final String PATH = "/json/user/create/";

    private Gson gson = new Gson();

    /**
     * Both the URL and the body are computed once, from the Data as it is at construction.
     */
    public CreateRequest(Data data, String apiKey, Response.Listener<CreateResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url(data, apiKey), body(data), listener, errorListener);
    }

    /** The password goes in the form body, never in the URL. */
    public static String body(Data data) {
        // Returns null when there is no password, leaving the request without a body. Otherwise
        // the value is encoded, so a password containing spaces or "&" cannot split the form
        // field.
        return data.password == null ? null : "password=" + EncodeUtil.encode(data.password);
    }

    /**
     * The path segment is fbId appended raw, then the encoded username; if both are set they are
     * joined with no separator. The ncid, scope and login=true parameters are always present.
     * fbUid, fbToken and extended are not encoded, and extended prints as true or false. For
     * example, username u and key K give ENDPOINT + "/json/user/create/" + the encoded u +
     * "?client_id=K&ncid=intro_app_android&scope=mobile&login=true".
     */
    public static String url(Data data, String apiKey) {
        StringBuilder builder = new StringBuilder();

        builder.append(Constants.ENDPOINT);
        builder.append(PATH);
        if (data.fbId != null) {
            builder.append(data.fbId);
        }
        if (data.username != null) {
            builder.append(EncodeUtil.encode(data.username));
        }
        builder.append("?client_id=").append(apiKey);
        builder.append("&ncid=intro_app_android");
        builder.append("&scope=mobile");
        builder.append("&login=true");
        if (data.email != null) {
            builder.append("&email=").append(EncodeUtil.encode(data.email));
        }
        if (data.phone != null) {
            builder.append("&phone=").append(EncodeUtil.encode(data.phone));
        }
        if (data.firstName != null) {
            builder.append("&first_name=").append(EncodeUtil.encode(data.firstName));
        }
        if (data.lastName != null) {
            builder.append("&last_name=").append(EncodeUtil.encode(data.lastName));
        }
        if (data.fbUid != null) {
            builder.append("&fb_uid=").append(data.fbUid);
        }
        if (data.fbToken != null) {
            builder.append("&fb_token=").append(data.fbToken);
        }
        if (data.twitterToken != null) {
            builder.append("&twitter_token=").append(EncodeUtil.encode(data.twitterToken));
        }
        if (data.bio != null) {
            builder.append("&bio=").append(EncodeUtil.encode(data.bio));
        }
        if (data.extended != null) {
            builder.append("&extended=").append(data.extended);
        }
        
        return builder.toString();
    }

    @Override
    protected Response<CreateResponse> parseNetworkResponse(NetworkResponse response) {
        Response<CreateResponse> res;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            logJson(json);
            CreateResponse createRes = gson.fromJson(json, CreateResponse.class);

            if (ErrorUtil.hasError(createRes)) {
                res = Response.error(ErrorUtil.getError(createRes));
            } else {
                res = Response.<CreateResponse> success(createRes, HttpHeaderParser.parseIgnoreCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            res = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            res = Response.error(new ParseError(e));
        }
        return res;
    }

    /**
     * Request input; any null field is left out of the URL, and the password is sent only in the
     * body.
     */
    public static class Data {
        public String username;
        public String email;
        public String phone;
        public String password;
        public String firstName;
        public String lastName;
        public String fbId;
        public String fbUid;
        public String fbToken;
        public String twitterToken;
        public String bio;
        public Boolean extended;
    }

}
