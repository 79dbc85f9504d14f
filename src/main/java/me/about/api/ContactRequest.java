/*
 * Builds a GET that fetches a user's contact details, with the API key and token in the query
 * string. It parses the JSON reply into a ContactResponse or a Volley error. It uses the same path
 * as ChangeContactRequest, which posts changes.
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

public class ContactRequest extends BaseRequest<ContactResponse> {

    private static final String PATH = "/json/user/contact/";

    private Gson gson = new Gson();

    /**
     * GET without a body; the request URL is fixed at construction.
     */
    public ContactRequest(String username, String apiKey, String accessToken, Response.Listener<ContactResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url(username, apiKey, accessToken), null, listener, errorListener);
    }

    /**
     * Only the username is encoded. For example, username u, key K and token T give ENDPOINT +
     * "/json/user/contact/" + the encoded u + "?client_id=K&token=T".
     */
    public static String url(String username, String apiKey, String accessToken) {
        return Constants.ENDPOINT + PATH + EncodeUtil.encode(username) + "?client_id=" + apiKey + "&token=" + accessToken;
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
                res = Response.<ContactResponse>success(contactRes, HttpHeaderParser.parseIgnoreCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            res = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            res = Response.error(new ParseError(e));
        }
        return res;
    }
}
