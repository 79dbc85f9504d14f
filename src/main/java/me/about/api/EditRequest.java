/*
 * Builds a POST that updates the signed-in user's profile, with every value in the URL query and
 * no body. It parses the reply into a UserInfoResponse or a Volley error. AboutMe.edit supplies
 * the stored key and token and saves the returned profile fields.
 */
package me.about.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import me.about.api.model.UserInfoResponse;
import me.about.api.util.EncodeUtil;
import me.about.api.util.ErrorUtil;

public class EditRequest extends BaseRequest<UserInfoResponse> {

    private static final String PATH = "/json/user/edit/";

    private Gson gson = new Gson();

    public EditRequest(Data data, String apiKey, String accessToken, Response.Listener<UserInfoResponse> listener,
            Response.ErrorListener errorListener) {
        // The body is null because url() carries all the data.
        super(Method.POST, url(data, apiKey, accessToken), null, listener, errorListener);
    }

    /**
     * Unlike the contact requests, the username is not in the path; it is sent as a query
     * parameter. Null fields are left out. Text values are encoded, while the key, token and
     * Booleans are appended as given. For example, showProfile false with key K and token T yields
     * ENDPOINT + "/json/user/edit/?client_id=K&token=T&show_profile=false".
     */
    public static String url(Data data, String apiKey, String accessToken) {
        StringBuilder builder = new StringBuilder();
        builder.append(Constants.ENDPOINT);
        builder.append(PATH);
        builder.append("?client_id=").append(apiKey);
        builder.append("&token=").append(accessToken);
        if (data.firstName != null) {
            builder.append("&first_name=").append(EncodeUtil.encode(data.firstName));
        }
        if (data.lastName != null) {
            builder.append("&last_name=").append(EncodeUtil.encode(data.lastName));
        }
        if (data.username != null) {
            builder.append("&username=").append(EncodeUtil.encode(data.username));
        }
        if (data.bio != null) {
            builder.append("&bio=").append(EncodeUtil.encode(data.bio));
        }
        if (data.showProfile != null) {
            builder.append("&show_profile=").append(data.showProfile);
        }
        if (data.extended != null) {
            builder.append("&extended=").append(data.extended);
        }
        return builder.toString();
    }

    @Override
    protected Response<UserInfoResponse> parseNetworkResponse(NetworkResponse response) {
        Response<UserInfoResponse> res;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            logJson(json);
            UserInfoResponse userInfoRes = gson.fromJson(json, UserInfoResponse.class);
            if (ErrorUtil.hasError(userInfoRes)) {
                res = Response.error(ErrorUtil.getError(userInfoRes));
            } else {
                res = Response.success(userInfoRes, HttpHeaderParser.parseIgnoreCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            res = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            res = Response.error(new ParseError(e));
        }
        return res;
    }

    /**
     * Request input; only the fields url() reads are sent, and each only when it is non-null.
     */
    public static class Data {
        public String username;
        public String firstName;
        public String lastName;
        public String email;
        public String bio;
        public Boolean showProfile;
        public Boolean extended;
    }

}
