/*
 * Unit tests for the rules beneath every API call: ErrorUtil deciding which statuses are failures
 * and which VolleyError each one becomes, parseNetworkResponse turning a body into a result or an
 * error, and the static URL and body builders of the request classes. Nothing is sent; responses
 * are built by hand and URLs are compared as strings against Constants.ENDPOINT.
 */
package me.about.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import me.about.api.model.BaseResponse;
import me.about.api.util.ErrorUtil;

/**
 * The rules the API calls rest on: which statuses are errors, what a malformed body gives, and
 * how the request URLs are built.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.setUp();
    }

    @Test
    public void only200And205AreSuccessAnd401IsAnAuthFailure() {
        // Only 200 and 205 count as success. 204 is an error although it is a 2xx, and so is a
        // response with no status at all.
        assertFalse(ErrorUtil.hasError(status(200)));
        assertFalse(ErrorUtil.hasError(status(205)));
        assertTrue(ErrorUtil.hasError(status(204)));
        assertTrue(ErrorUtil.hasError(new BaseResponse()));
        assertTrue(ErrorUtil.getError(new BaseResponse()) instanceof ResponseError);

        // 401 maps to AuthFailureError, and any other error status maps to a ResponseError
        // carrying error_message, for example 409 with taken.
        assertTrue(ErrorUtil.getError(status(401)) instanceof AuthFailureError);
        VolleyError other = ErrorUtil.getError(new com.google.gson.Gson().fromJson(
                "{\"status\":409,\"error_message\":\"taken\"}", BaseResponse.class));
        assertTrue(other instanceof ResponseError);
        assertEquals("taken", other.getMessage());
    }

    @Test
    public void aMalformedBodyIsAParseErrorAndAnErrorStatusIsDeliveredAsAnError() {
        ResetPassRequest request = new ResetPassRequest("ann", "key", null, null);
        assertTrue(parse(request, "{not json").error instanceof ParseError);
        // Every body here arrives with HTTP 200, yet a status of 401 in the JSON gives an
        // AuthFailureError, so the body's status decides.
        assertTrue(parse(request, "{\"status\":401}").error instanceof AuthFailureError);
        assertTrue(parse(request, "{\"status\":200}").isSuccess());
    }

    @Test
    public void urlsLeaveNullsOutAndEncodeValues() {
        SearchRequest.Target target = new SearchRequest.Target();
        target.email = "a+b@mail.example";
        // The plus and at signs are encoded as %2B and %40, count=1 and extended=true are always
        // added, and the null token adds no token parameter.
        assertEquals(Constants.ENDPOINT + "/json/users/search?client_id=K&email=a%2Bb%40mail.example&count=1&extended=true",
                SearchRequest.url(target, "K", null));

        IntroductionAddRequest.Data data = new IntroductionAddRequest.Data();
        data.phone = "555 0100";
        data.lat = 1.5;
        // The username in the path is encoded, with %20 for its space, and the unset lon adds no
        // parameter.
        assertEquals(Constants.ENDPOINT + "/json/user/introduction/ann%20lee?client_id=K&token=T&extended=true"
                + "&phone=555%200100&lat=1.5", IntroductionAddRequest.url("ann lee", data, "K", "T"));

        CreateRequest.Data create = new CreateRequest.Data();
        create.username = "ann";
        create.twitterToken = "t&1";
        create.password = "p&1";
        // The password goes only into the body and twitter_token into the query, and both encode &
        // as %26.
        assertTrue(CreateRequest.url(create, "K").endsWith("&login=true&twitter_token=t%261"));
        assertEquals("password=p%261", CreateRequest.body(create));

        EditRequest.Data edit = new EditRequest.Data();
        edit.username = "ann2";
        // EditRequest puts the username in the query, leaving the path to end in a slash.
        assertEquals(Constants.ENDPOINT + "/json/user/edit/?client_id=K&token=T&username=ann2",
                EditRequest.url(edit, "K", "T"));

        LoginRequest.Data login = new LoginRequest.Data();
        login.fbId = "123";
        login.fbToken = "tok";
        // For a Facebook login the id takes the path segment, and fb_token, scope and grant_type
        // go into the query.
        assertEquals(Constants.ENDPOINT + "/json/user/login/123?client_id=K&fb_token=tok&scope=mobile&grant_type=password",
                LoginRequest.url(login, "K"));
    }

    private static BaseResponse status(int status) {
        BaseResponse response = new BaseResponse();
        response.setStatus(status);
        return response;
    }

    /**
     * Wraps the body as an HTTP 200 UTF-8 JSON reply, so the body alone decides the outcome.
     */
    private static Response<BaseResponse> parse(ResetPassRequest request, String body) {
        return request.parseNetworkResponse(new NetworkResponse(200, body.getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), false));
    }
}
