/*
 * Builds a POST that changes a user's contact email or phone. Every value travels in the URL query
 * with no body, and the JSON reply becomes either a ContactResponse or a Volley error. It shares
 * its path with ContactRequest, which reads the same data with GET.
 */
package me.about.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import me.about.api.model.ContactResponse;
import me.about.api.util.EncodeUtil;
import me.about.api.util.ErrorUtil;

public class ChangeContactRequest extends BaseRequest<ContactResponse> {

    private static final String PATH = "/json/user/contact/";

    private Gson gson = new Gson();

    public ChangeContactRequest(Data data, String apiKey, String accessToken,
            Response.Listener<ContactResponse> listener, Response.ErrorListener errorListener) {
        // The body is null because url() carries all the data.
        super(Method.POST, url(data, apiKey, accessToken), null, listener, errorListener);
    }
    
    /**
     * The username is encoded into the path, while the key and token are appended as given. Email
     * and phone are added only when they are non-null, so null leaves a field out. An empty string
     * is sent as a single space: for example, email "" becomes " " before encoding, and a null
     * phone adds no phone parameter.
     */
    public static String url(Data data, String apiKey, String accessToken) {
        StringBuilder builder = new StringBuilder();
        builder.append(Constants.ENDPOINT);
        builder.append(PATH);
        builder.append(EncodeUtil.encode(data.username));
        builder.append("?client_id=").append(apiKey);
        builder.append("&token=").append(accessToken);
        if (data.email != null) {
            builder.append("&email=").append(EncodeUtil.encode(emptyWorkaround(data.email)));
        }
        if (data.phone != null) {
            builder.append("&phone=").append(EncodeUtil.encode(emptyWorkaround(data.phone)));
        }
        return builder.toString();
    }
    
    /**
     * Maps only the empty string to " "; null and non-empty strings pass through unchanged.
     */
    private static String emptyWorkaround(String s) {
        return s != null && s.length() == 0 ? " " : s; 
    }

    @Override
    protected Response<ContactResponse> parseNetworkResponse(NetworkResponse response) {
        Response<ContactResponse> res;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            logJson(json);
            ContactResponse contactRes = gson.fromJson(json, ContactResponse.class);
            if (ErrorUtil.hasError(contactRes)) {
                res = Response.error(ErrorUtil.getError(contactRes));
            } else {
                res = Response.success(contactRes, HttpHeaderParser.parseIgnoreCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            res = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            res = Response.error(new ParseError(e));
        }
        return res;
    }

    /**
     * Request input; email and phone are sent only when they are non-null.
     */
    public static class Data {
        public String username;
        public String email;
        public String phone;
    }

}
