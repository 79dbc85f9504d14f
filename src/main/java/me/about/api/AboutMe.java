/*
 * Holds one shared Volley request queue and wraps the account calls: register, create, login,
 * validate, edit and logout. Each successful call writes the returned key, token and profile
 * fields into the "about.me" SharedPreferences file before the caller's Callback runs. Every
 * stored value has a volatile field that mirrors it; getters load that field lazily from
 * preferences, setters write both the field and the preference, and all of them are synchronized
 * on the instance. Registration supplies the API key that every later request reads. Create or
 * login then stores the token and username that validate, edit and logout read back. After create
 * or login, the cached reply is moved under the validate URL and every other cache entry is
 * dropped.
 */
package me.about.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Cache.Entry;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import me.about.api.model.BaseResponse;
import me.about.api.model.CreateResponse;
import me.about.api.model.HasUser;
import me.about.api.model.LoginResponse;
import me.about.api.model.RegResponse;
import me.about.api.model.UserInfoResponse;

public class AboutMe {

    /**
     * Name of the preferences file that every getter, setter and clearUserData open, always in
     * private mode.
     */
    public static final String ABOUT_ME = "about.me";

    /**
     * Log tag; logout's error listener is the only place in this class that logs.
     */
    public static final String TAG = "AboutMe";

    /**
     * Lazily created singleton, so the whole process shares one queue and one set of cached
     * values.
     */
    private static AboutMe instance;

    /**
     * Synchronized so that two threads racing here cannot each build an instance and a queue. The
     * context passed by the first caller creates the instance; contexts passed by later calls are
     * ignored.
     */
    public static synchronized AboutMe getInstance(Context context) {
        if (instance == null) {
            instance = new AboutMe(context);
        }
        return instance;
    }

    private Context context;

    private RequestQueue requestQueue;

    private AboutMe(Context context) {
        // The application context is kept so the long-lived singleton does not hold the caller's
        // activity or service context.
        this.context = context.getApplicationContext();
        // The single queue for all requests; its cache is the one that create and login rewrite.
        requestQueue = Volley.newRequestQueue(this.context);
    }

    public <T> void execute(Request<T> request) {
        requestQueue.add(request);
    }

    /**
     * Cancels queued requests carrying this tag; each call below tags its request with the tag it
     * was given, while logout tags none.
     */
    public void cancelAll(Object tag) {
        requestQueue.cancelAll(tag);
    }

    public Cache getCache() {
        return requestQueue.getCache();
    }

    /**
     * Skips the network when a key is already stored. It builds a RegResponse with status 200 and
     * the stored key, and calls the callback at once on the calling thread, so the tag is unused
     * on that path.
     */
    public void registerIfNeeded(String identifier, String clientId, final Callback<RegResponse> callback, Object tag) {
        final String apiKey = getApiKey();
        if (apiKey == null) {
            register(identifier, clientId, callback, tag);
        } else {
            RegResponse response = new RegResponse();
            response.setStatus(200);
            response.setApikey(apiKey);
            if (callback != null) {
                callback.onResponse(response);
            }
        }
    }

    /**
     * The key from the reply is saved before the callback runs, so getApiKey already returns the
     * new key inside the callback.
     */
    public void register(String identifier, String clientId, final Callback<RegResponse> callback, Object tag) {
        RegisterRequest request = new RegisterRequest(identifier, clientId, new Listener<RegResponse>() {
            @Override
            public void onResponse(RegResponse response) {
                saveApiKey(response.getApiKey());
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onErrorResponse(error);
                }
            }
        });
        // Registration replies are never cached, so each call reaches the server.
        request.setShouldCache(false);
        request.setTag(tag);
        execute(request);
    }

    /**
     * The key is read once and captured, so the URL rebuilt in the listener matches the one the
     * request was sent with, even if saveApiKey runs in between.
     */
    public void create(final CreateRequest.Data data, final Callback<CreateResponse> callback, Object tag) {
        final String apiKey = getApiKey();
        CreateRequest request = new CreateRequest(data, apiKey, new Listener<CreateResponse>() {
            @Override
            public void onResponse(CreateResponse response) {
                if (response != null) {
                    String token = response.getAccessToken();
                    saveAccessToken(token);
                    // Unlike login, this saves the username even when the reply has no user,
                    // storing null in that case.
                    String username = response.getUser() != null ? response.getUser().getUserName() : null;
                    saveUsername(username);
                    saveUserData(response);

                    // copy cache between endpoint
                    String createUrl = CreateRequest.url(data, apiKey);
                    // The entry is fetched before the clear because clear drops it too. The
                    // validate URL is built from the username and token just saved plus the same
                    // key, so a later validate() call, which reads those stored values, looks up
                    // exactly this key.
                    Entry createEntry = requestQueue.getCache().get(createUrl);
                    String validateUrl = ValidateRequest.url(username, apiKey, token);
                    // Wipes every cached reply, including those belonging to a previous account;
                    // only the moved entry survives.
                    requestQueue.getCache().clear();
                    if (createEntry != null && createEntry.data != null) {
                        requestQueue.getCache().put(validateUrl, createEntry);
                    }
                }
                // The callback runs even when the reply is null, and on success only after storage
                // and the cache have been updated.
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onErrorResponse(error);
                }
            }
        });
        request.setTag(tag);
        execute(request);
    }

    public void login(final String username, final String password, final Callback<LoginResponse> callback, Object tag) {
        final String apiKey = getApiKey();
        // The same true flag is passed to LoginRequest.url below, so the recomputed cache key
        // matches this request's URL.
        LoginRequest request = new LoginRequest(username, password, true, apiKey, new Listener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse response) {
                if (response != null) {
                    String token = response.getAccessToken();
                    saveAccessToken(token);
                    if (response.getUser() != null) {
                        saveUsername(response.getUser().getUserName());
                    }
                    saveUserData(response);

                    // copy cache between endpoint
                    String loginUrl = LoginRequest.url(username, password, true, apiKey);
                    Entry loginEntry = requestQueue.getCache().get(loginUrl);
                    // Uses the username argument, not the name in the reply, to match what
                    // validate() will read only if the two agree.
                    String validateUrl = ValidateRequest.url(username, apiKey, token);
                    requestQueue.getCache().clear();
                    if (loginEntry != null && loginEntry.data != null) {
                        requestQueue.getCache().put(validateUrl, loginEntry);
                    }
                }

                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onErrorResponse(error);
                }
            }
        });
        request.setTag(tag);
        execute(request);
    }

    /**
     * Same flow as the other login, but the cache key and the validate URL come from the Data
     * object; data.username is used for the validate URL.
     */
    public void login(final LoginRequest.Data data, final Callback<LoginResponse> callback, Object tag) {
        final String apiKey = getApiKey();
        LoginRequest request = new LoginRequest(data, apiKey, new Listener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse response) {
                if (response != null) {
                    String token = response.getAccessToken();
                    saveAccessToken(token);
                    if (response.getUser() != null) {
                        saveUsername(response.getUser().getUserName());
                    }
                    saveUserData(response);

                    // copy cache between endpoint
                    String loginUrl = LoginRequest.url(data, apiKey);
                    Entry loginEntry = requestQueue.getCache().get(loginUrl);
                    String validateUrl = ValidateRequest.url(data.username, apiKey, token);
                    requestQueue.getCache().clear();
                    if (loginEntry != null && loginEntry.data != null) {
                        requestQueue.getCache().put(validateUrl, loginEntry);
                    }
                }

                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onErrorResponse(error);
                }
            }
        });
        request.setTag(tag);
        execute(request);
    }

    /**
     * Uses the username, key and token saved by create or login. On success the reply's non-null
     * profile fields overwrite the stored ones before the callback runs.
     */
    public void validate(final Callback<UserInfoResponse> callback, Object tag) {
        String username = getUsername();
        String apiKey = getApiKey();
        String token = getAccessToken();
        ValidateRequest request = new ValidateRequest(username, apiKey, token, new Listener<UserInfoResponse>() {
            @Override
            public void onResponse(UserInfoResponse response) {
                saveUserData(response);
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onErrorResponse(error);
                }
            }
        });
        request.setTag(tag);
        execute(request);
    }

    /**
     * Fire-and-forget refresh with no callback and no tag; the stored profile is still updated on
     * success.
     */
    public void validate() {
        validate(null, null);
    }

    /**
     * Authenticates with the stored key and token. The reply is stored the same way as in
     * validate, so an edit updates the local profile without a separate validate call.
     */
    public void edit(EditRequest.Data data, final Callback<UserInfoResponse> callback, Object tag) {
        String apiKey = getApiKey();
        String token = getAccessToken();
        EditRequest request = new EditRequest(data, apiKey, token, new Listener<UserInfoResponse>() {
            @Override
            public void onResponse(UserInfoResponse response) {
                saveUserData(response);
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onErrorResponse(error);
                }
            }
        });
        request.setTag(tag);
        execute(request);
    }

    /**
     * Only non-null values are saved, so fields missing from the reply keep their earlier stored
     * values. The email and phone go to the email_address and phone_number keys, not to the email
     * and phone keys. Each save commits separately.
     */
    private void saveUserData(HasUser response) {
        String firstName = response.getUser() != null ? response.getUser().getFirstName() : null;
        if (firstName != null) {
            saveFirstName(firstName);
        }
        String displayName = response.getUser() != null ? response.getUser().getDisplayName() : null;
        if (displayName != null) {
            saveDisplayName(displayName);
        }
        String userImageUrl = response.getUser() != null ? response.getUser().getMobileBackground() : null;
        if (userImageUrl != null) {
            saveUserImageUrl(userImageUrl);
        }
        String profileUrl = response.getUser() != null ? response.getUser().getProfile() : null;
        if (profileUrl != null) {
            saveProfileUrl(profileUrl);
        }
        String emailAddress = response.getUser() != null ? response.getUser().getEmailAddress() : null;
        if (emailAddress != null) {
            saveEmailAddress(emailAddress);
        }
        // The phone number sits under the nested contact object, so both the user and the contact
        // are checked before reading it.
        String phoneNumber = response.getUser() != null && response.getUser().getContact() != null ? response.getUser().getContact().getPhone() : null;
        if (phoneNumber != null) {
            savePhoneNumber(phoneNumber);
        }
    }

    /**
     * Sends the stored username, key and token with no callback or tag. Success is ignored and
     * failure is only logged. Local values stay as they are until clearUserData is called.
     */
    public void logout() {
        String apiKey = getApiKey();
        String token = getAccessToken();
        String username = getUsername();
        LogoutRequest request = new LogoutRequest(username, apiKey, token, new Listener<BaseResponse>() {
            @Override
            public void onResponse(BaseResponse response) {
                // do nothing
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
            }
        });
        // Logout replies are not cached.
        request.setShouldCache(false);
        execute(request);
    }

    /**
     * Mirror of the "apikey" preference. Null means it has not been loaded yet or nothing is
     * stored.
     */
    private volatile String apiKey;

    /**
     * commit() writes synchronously, so the calling thread waits for the disk. The in-memory field
     * is set first, so readers on other threads see the new key immediately.
     */
    public synchronized void saveApiKey(String apikey) {
        this.apiKey = apikey;
        context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).edit().putString("apikey", apikey).commit();
    }

    /**
     * Loads from preferences only while the field is null. If nothing is stored, the field stays
     * null and every call reads preferences again.
     */
    public synchronized String getApiKey() {
        if (apiKey == null) {
            apiKey = context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).getString("apikey", null);
        }
        return apiKey;
    }

    /**
     * Mirror of the "token" preference, handled the same way as apiKey.
     */
    private volatile String accessToken;

    public synchronized void saveAccessToken(String token) {
        this.accessToken = token;
        context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    public synchronized String getAccessToken() {
        if (accessToken == null) {
            accessToken = context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).getString("token", null);
        }
        return accessToken;
    }

    /**
     * Mirror of the "username" preference; together with the key and token it builds the validate,
     * logout and contact URLs.
     */
    private volatile String username;

    public synchronized void saveUsername(String username) {
        this.username = username;
        context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).edit().putString("username", username).commit();
    }

    public synchronized String getUsername() {
        if (username == null) {
            username = context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).getString("username", null);
        }
        return username;
    }

    /**
     * Mirror of "user_image_url"; saveUserData fills it from the user's mobile background field.
     */
    private volatile String imageUrl;

    public synchronized void saveUserImageUrl(String url) {
        this.imageUrl = url;
        context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).edit().putString("user_image_url", url).commit();
    }

    public synchronized String getUserImageUrl() {
        if (imageUrl == null) {
            imageUrl = context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).getString("user_image_url", null);
        }
        return imageUrl;
    }

    private volatile String profileUrl;

    public synchronized void saveProfileUrl(String url) {
        this.profileUrl = url;
        context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).edit().putString("profile_url", url).commit();
    }

    public synchronized String getProfileUrl() {
        if (profileUrl == null) {
            profileUrl = context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).getString("profile_url", null);
        }
        return profileUrl;
    }

    /**
     * Mirror of "email_address", written by saveUserData; kept apart from the "email" key below.
     */
    private volatile String emailAddress;

    public synchronized void saveEmailAddress(String email) {
        this.emailAddress = email;
        context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).edit().putString("email_address", email).commit();
    }

    public synchronized String getEmailAddress() {
        if (emailAddress == null) {
            emailAddress = context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).getString("email_address", null);
        }
        return emailAddress;
    }

    /**
     * Mirror of "phone_number", written by saveUserData from the contact's phone; kept apart from
     * the "phone" key below.
     */
    private volatile String phoneNumber;

    public synchronized void savePhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).edit().putString("phone_number", phoneNumber).commit();
    }

    public synchronized String getPhoneNumber() {
        if (phoneNumber == null) {
            phoneNumber = context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).getString("phone_number", null);
        }
        return phoneNumber;
    }

    private volatile String displayName;

    public synchronized void saveDisplayName(String displayname) {
        this.displayName = displayname;
        context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).edit().putString("display_name", displayname)
                .commit();
    }

    public synchronized String getDisplayName() {
        if (displayName == null) {
            displayName = context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).getString("display_name", null);
        }
        return displayName;
    }

    private volatile String firstName;

    public synchronized void saveFirstName(String firstName) {
        this.firstName = firstName;
        context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).edit().putString("first_name", firstName)
                .commit();
    }

    public synchronized String getFirstName() {
        if (firstName == null) {
            firstName = context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).getString("first_name", null);
        }
        return firstName;
    }

    /**
     * Mirror of the separate "phone" key; in this class only savePhone writes it.
     */
    private volatile String phone;

    public synchronized void savePhone(String phone) {
        this.phone = phone;
        context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).edit().putString("phone", phone).commit();
    }

    public synchronized String getPhone() {
        if (phone == null) {
            phone = context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).getString("phone", null);
        }
        return phone;
    }

    /**
     * Mirror of the separate "email" key; in this class only saveEmail writes it.
     */
    private volatile String email;

    public synchronized void saveEmail(String email) {
        this.email = email;
        context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).edit().putString("email", email).commit();
    }

    public synchronized String getEmail() {
        if (email == null) {
            email = context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).getString("email", null);
        }
        return email;
    }

    /**
     * Resets every mirror except apiKey and removes the matching keys in one commit. The
     * registration key survives, so registerIfNeeded will not register again, while each user
     * getter returns null until new data is saved.
     */
    public synchronized void clearUserData() {
        accessToken = null;
        username = null;
        imageUrl = null;
        profileUrl = null;
        emailAddress = null;
        phoneNumber = null;
        displayName = null;
        firstName = null;
        email = null;
        phone = null;
        context.getSharedPreferences(ABOUT_ME, Context.MODE_PRIVATE).edit().remove("token").remove("username")
                .remove("user_image_url").remove("profile_url").remove("email_address").remove("phone_number")
                .remove("display_name").remove("first_name").remove("email").remove("phone").commit();
    }

    /**
     * Combines both listener types so that one object can receive either outcome; each method here
     * forwards the result to it after its own storage work.
     */
    public interface Callback<T> extends Listener<T>, ErrorListener {
    }

}
