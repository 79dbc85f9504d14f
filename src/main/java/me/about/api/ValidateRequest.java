/*
 * POSTs to the user/validate path with the username, client id and token in the URL, and parses
 * the JSON reply into a UserInfoResponse. url builds the address, the constructor hands it to
 * BaseRequest, and parseNetworkResponse turns the reply into a success or an error.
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

public class ValidateRequest extends BaseRequest<UserInfoResponse> {
    private static final String PATH = "/json/user/validate/";

    /**
     * For "u", "c", "t" this gives ENDPOINT + "/json/user/validate/" + EncodeUtil.encode("u") +
     * "?client_id=c&token=t&extended=true"; only the username goes through EncodeUtil, and
     * extended=true is always added.
     */
    public static String url(final String username,
                             final String clientId,
                             final String token) {
        final String sb = Constants.ENDPOINT +
                PATH +
                EncodeUtil.encode(username) +
                "?client_id=" +
                clientId +
                "&token=" +
                token +
                "&extended=true";
        return sb;
    }

    private Gson gson = new Gson();

    public ValidateRequest(String username,
                           String clientId,
                           String token,
                           Response.Listener<UserInfoResponse> listener,
                           Response.ErrorListener errorListener) {
        super(Method.POST, url(username, clientId, token), null, listener, errorListener);
    }

    /**
     * Decodes with the charset from the headers, passes the text to the inherited logJson, then
     * lets ErrorUtil choose success or error; charset and JSON failures become a ParseError.
     */
    @Override
    protected Response<UserInfoResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            final String jsonString =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            logJson(jsonString);
            final UserInfoResponse baseResponse =
                    gson.fromJson(jsonString, UserInfoResponse.class);
            if (!ErrorUtil.hasError(baseResponse)) {
                return Response.success(baseResponse,
                        HttpHeaderParser.parseIgnoreCacheHeaders(response));
            } else {
                return Response.error(ErrorUtil.getError(baseResponse));
            }
        } catch (final UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (final JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }

    }
}
