/*
 * Integration tests that drive AboutMe and the request classes against the ApiServer that
 * ApiTestSupport starts. Each call hands a Reply as callback, and the test waits on it until the
 * main looper delivers the result or the error. Most tests make their own account through signUp,
 * which picks a fresh username, and then read the results from both the reply and the user data
 * that AboutMe keeps afterwards, such as the username, token and display name.
 */
package me.about.api;

import static me.about.api.ApiTestSupport.aboutMe;
import static me.about.api.ApiTestSupport.signUp;
import static me.about.api.ApiTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.android.volley.AuthFailureError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

import me.about.api.ApiTestSupport.Reply;
import me.about.api.model.BaseResponse;
import me.about.api.model.ContactResponse;
import me.about.api.model.IntroductionResponse;
import me.about.api.model.LoginResponse;
import me.about.api.model.RegResponse;
import me.about.api.model.SearchResponse;
import me.about.api.model.SuggestResponse;
import me.about.api.model.UserInfoResponse;
import me.about.api.model.ViewResponse;

/**
 * Each call of the profile API, made the way the app makes it, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * Drops the AboutMe of the previous test, so no API key or token carries over into this one.
     */
    @Before
    public void setUp() throws Exception {
        ApiTestSupport.setUp();
    }

    @Test
    public void registerKeepsTheKeyThatRegisterIfNeededReuses() throws Exception {
        Reply<RegResponse> first = new Reply<>();
        // register stores the returned key in AboutMe, which the next assertions compare with the
        // reply.
        aboutMe().register("android_phone", "YOUR_CLIENT_SECRET", first, null);
        String apiKey = first.await().response.getApiKey();
        assertNotNull(apiKey);
        assertEquals(apiKey, aboutMe().getApiKey());

        Reply<RegResponse> again = new Reply<>();
        // With a key already stored, registerIfNeeded must hand back that key, not a new one.
        aboutMe().registerIfNeeded("android_phone", "YOUR_CLIENT_SECRET", again, null);
        assertEquals(apiKey, again.await().response.getApiKey());
        // A null callback must be accepted; nothing waits for it, so only the call itself is
        // checked.
        aboutMe().registerIfNeeded("android_phone", "YOUR_CLIENT_SECRET", null, null);
    }

    @Test
    public void createStoresTheUserAndATakenUsernameIsRefused() throws Exception {
        // signUp leaves the new user in AboutMe; the display name Ann Lee is built from the first
        // and last names that signUp sets.
        String username = signUp("ann@mail.example", "555 0100");
        assertEquals(username, aboutMe().getUsername());
        assertNotNull(aboutMe().getAccessToken());
        assertEquals("Ann Lee", aboutMe().getDisplayName());
        assertEquals("555 0100", aboutMe().getPhoneNumber());

        // A second create with the same username must fail with a ResponseError whose message
        // mentions that the name is taken.
        CreateRequest.Data data = new CreateRequest.Data();
        data.username = username;
        data.password = "other";
        Reply<me.about.api.model.CreateResponse> taken = new Reply<>();
        aboutMe().create(data, taken, null);
        assertTrue(taken.await().error instanceof ResponseError);
        assertTrue(taken.error.getMessage().contains("taken"));
    }

    @Test
    public void loginTakesUsernameOrEmailAndRefusesAWrongPassword() throws Exception {
        String email = unique("bo") + "@mail.example";
        String username = signUp(email, null);
        // Clearing the stored user means the username and token checked below can only have come
        // from this login.
        aboutMe().clearUserData();

        Reply<LoginResponse> byEmail = new Reply<>();
        aboutMe().login(email, "secret", byEmail, null);
        assertEquals(username, byEmail.await().response.getUser().getUserName());
        assertEquals(username, aboutMe().getUsername());
        assertNotNull(aboutMe().getAccessToken());

        Reply<LoginResponse> wrong = new Reply<>();
        aboutMe().login(username, "wrong", wrong, null);
        // A wrong password comes back as an AuthFailureError, not a ResponseError.
        assertTrue(wrong.await().error instanceof AuthFailureError);
    }

    @Test
    public void facebookLoginUsesTheFacebookIdAndToken() throws Exception {
        // Called only for its registration, so that the create below has an API key; the account
        // it makes is not used.
        signUp(null, null);
        CreateRequest.Data data = new CreateRequest.Data();
        data.fbId = unique("fb");
        // The Facebook id also serves as the uid, and the login below expects it back as the
        // username.
        data.fbUid = data.fbId;
        data.fbToken = "fbtoken";
        Reply<me.about.api.model.CreateResponse> created = new Reply<>();
        aboutMe().create(data, created, null);
        assertNull(created.await().error);

        LoginRequest.Data login = new LoginRequest.Data();
        login.fbId = data.fbId;
        login.fbToken = "fbtoken";
        Reply<LoginResponse> reply = new Reply<>();
        aboutMe().login(login, reply, null);
        assertEquals(data.fbId, reply.await().response.getUser().getUserName());
    }

    @Test
    public void validateEditAndLogout() throws Exception {
        String username = signUp(null, null);
        Reply<UserInfoResponse> valid = new Reply<>();
        // validate checks the stored token and returns the stored user.
        aboutMe().validate(valid, null);
        assertEquals(username, valid.await().response.getUser().getUserName());

        EditRequest.Data edit = new EditRequest.Data();
        edit.firstName = "Anna";
        edit.bio = "Sails & paints";
        Reply<UserInfoResponse> edited = new Reply<>();
        // edit returns the changed user and also updates the first name that AboutMe keeps.
        aboutMe().edit(edit, edited, null);
        assertEquals("Sails & paints", edited.await().response.getUser().getBio());
        assertEquals("Anna", aboutMe().getFirstName());

        // The token is kept so that it can be sent again after logout has made the server drop it.
        String token = aboutMe().getAccessToken();
        Reply<BaseResponse> logout = new Reply<>();
        aboutMe().execute(new LogoutRequest(username, aboutMe().getApiKey(), token, logout, logout));
        assertNull(logout.await().error);
        Reply<UserInfoResponse> after = new Reply<>();
        ValidateRequest request = new ValidateRequest(username, aboutMe().getApiKey(), token, after, after);
        // With caching off, the reply has to come from the server and not from Volley's cache of
        // the earlier validate.
        request.setShouldCache(false);
        aboutMe().execute(request);
        assertTrue(after.await().error instanceof AuthFailureError);
    }

    @Test
    public void contactIsReadAndChangedAndAnEmptyFieldClearsIt() throws Exception {
        String username = signUp("cy@mail.example", "555 0101");
        String apiKey = aboutMe().getApiKey();
        String token = aboutMe().getAccessToken();

        ChangeContactRequest.Data change = new ChangeContactRequest.Data();
        change.username = username;
        change.email = "cy@work.example";
        // An empty phone clears the stored number, so the reply carries null rather than an empty
        // string.
        change.phone = "";
        Reply<ContactResponse> changed = new Reply<>();
        aboutMe().execute(new ChangeContactRequest(change, apiKey, token, changed, changed));
        assertEquals("cy@work.example", changed.await().response.getEmail());
        assertNull(changed.response.getPhone());

        Reply<ContactResponse> read = new Reply<>();
        // Reading the contact again shows that the change was stored, not only echoed back.
        aboutMe().execute(new ContactRequest(username, apiKey, token, read, read));
        assertEquals("cy@work.example", read.await().response.getEmail());
    }

    @Test
    public void introductionsAreAddedListedForBothAndDeleted() throws Exception {
        String them = signUp("dee@mail.example", null);
        // The second signUp leaves AboutMe signed in as me, who then introduces themselves to
        // them.
        String me = signUp("eve@mail.example", "555 0102");
        String apiKey = aboutMe().getApiKey();
        String token = aboutMe().getAccessToken();

        IntroductionAddRequest.Data data = new IntroductionAddRequest.Data();
        data.username = them;
        // phoneShare is the number me shares, and it is what them later finds in the metadata.
        data.phoneShare = "555 0102";
        data.lat = 59.9;
        data.lon = 10.7;
        Reply<IntroductionResponse> added = new Reply<>();
        aboutMe().execute(new IntroductionAddRequest(me, data, apiKey, token, added, added));
        // The shared map is keyed by the username that was introduced.
        assertEquals(them, added.await().response.getResults().getShared().get(them).getUser().getUserName());

        IntroductionAddRequest.Data byPhone = new IntroductionAddRequest.Data();
        // An introduction by phone number to someone without an account is keyed by that number
        // and has no user.
        byPhone.phone = "555 0199";
        Reply<IntroductionResponse> phone = new Reply<>();
        aboutMe().execute(new IntroductionAddRequest(me, byPhone, apiKey, token, phone, phone));
        assertNull(phone.await().response.getResults().getShared().get("555 0199").getUser());

        Reply<IntroductionResponse> deleted = new Reply<>();
        aboutMe().execute(new IntroductionDeleteRequest(me, "555 0199", apiKey, token, deleted, deleted));
        // Deleting the phone introduction leaves one entry, the one to them.
        assertEquals(1, deleted.await().response.getResults().getShared().size());

        // After logging in as them only the token changes; the API key captured above is passed on
        // as it is.
        aboutMe().clearUserData();
        Reply<LoginResponse> login = new Reply<>();
        aboutMe().login(them, "secret", login, null);
        login.await();
        Reply<IntroductionResponse> theirs = new Reply<>();
        aboutMe().execute(new IntroductionRequest(them, apiKey, aboutMe().getAccessToken(), theirs, theirs));
        // On their side the entry is in sharedWith, keyed by me, and its added time matches the
        // pattern yyyy-MM-ddTHH:mm:ss, with no zone and no fractions.
        me.about.api.model.Contact contact = theirs.await().response.getResults().getSharedWith().get(me);
        assertEquals("555 0102", contact.getMetadata().getPhone());
        assertEquals(me, contact.getUser().getUserName());
        assertTrue(contact.getMetadata().getAdded().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void searchSuggestAndView() throws Exception {
        String email = unique("fay") + "@mail.example";
        String username = signUp(email, null);
        String apiKey = aboutMe().getApiKey();

        SearchRequest.Target target = new SearchRequest.Target();
        target.email = email;
        Reply<SearchResponse> found = new Reply<>();
        // A null token is passed, so search needs only the API key.
        aboutMe().execute(new SearchRequest(target, apiKey, null, found, found));
        assertEquals(username, found.await().response.getResult().get(0).getUserName());
        // Adding a first name that does not match turns the same search empty, so the fields must
        // all match together.
        target.firstName = "Zed";
        Reply<SearchResponse> none = new Reply<>();
        aboutMe().execute(new SearchRequest(target, apiKey, null, none, none));
        assertTrue(none.await().response.getResult().isEmpty());

        // Names are lowercased and their words joined by dots, the apostrophe acting as a
        // separator: Mary Ann O'Neil gives mary.ann.o.neil.
        SuggestRequest.Data names = new SuggestRequest.Data();
        names.firstName = "Mary Ann";
        names.lastName = "O'Neil";
        Reply<SuggestResponse> suggested = new Reply<>();
        aboutMe().execute(new SuggestRequest(names, apiKey, suggested, suggested));
        assertEquals("mary.ann.o.neil", suggested.await().response.getUsername());

        Reply<ViewResponse> viewed = new Reply<>();
        // view takes no token and returns the display name set at signUp.
        aboutMe().execute(new ViewRequest(username, apiKey, viewed, viewed));
        assertEquals("Ann Lee", viewed.await().response.getDisplayName());
    }

    @Test
    public void uploadedPictureBecomesTheUsersBackground() throws Exception {
        String username = signUp(null, null);
        // A red 8 by 8 bitmap keeps the upload small.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Reply<BaseResponse> uploaded = new Reply<>();
        aboutMe().execute(new UploadRequest(bitmap, aboutMe().getApiKey(), aboutMe().getAccessToken(), uploaded, uploaded));
        assertNull(uploaded.await().error);

        Reply<ViewResponse> viewed = new Reply<>();
        aboutMe().execute(new ViewRequest(username, aboutMe().getApiKey(), viewed, viewed));
        // After the upload the mobile background URL must serve at least one byte.
        String url = viewed.await().response.getMobileBackground();
        try (InputStream in = new URL(url).openStream()) {
            assertNotEquals(0, in.readAllBytes().length);
        }
    }

    @Test
    public void resetAcceptsAKnownIdentifierOnly() throws Exception {
        String email = unique("gus") + "@mail.example";
        signUp(email, null);
        Reply<BaseResponse> known = new Reply<>();
        // Reset takes the email of an existing account and answers with status 200, and no token
        // is passed.
        aboutMe().execute(new ResetPassRequest(email, aboutMe().getApiKey(), known, known));
        assertEquals(Integer.valueOf(200), known.await().response.getStatus());

        Reply<BaseResponse> unknown = new Reply<>();
        aboutMe().execute(new ResetPassRequest("nobody", aboutMe().getApiKey(), unknown, unknown));
        // An identifier that belongs to no account, such as nobody, gives a ResponseError.
        assertTrue(unknown.await().error instanceof ResponseError);
    }
}
