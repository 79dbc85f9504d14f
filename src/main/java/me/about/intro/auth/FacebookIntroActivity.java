/*
 * Runs a sign-up screen that fills itself in from a Facebook login and creates an account on the
 * AboutMe service. onCreate opens the Facebook session, and call() reacts to an open session by
 * starting initFacebook. initFacebook fetches the user, fills the email field, loads the profile
 * picture, asks the server to suggest a username and checks the email. Text watchers check each
 * field locally and, after a 300 ms pause, ask the server whether the username or email is taken;
 * validateGetStartedBtn enables the button from those results. The button chains signUpFacebook,
 * saveContacts, onContactsSaved and possibly uploadImage before MainActivity opens, and onPause
 * cancels pending picture and tagged server requests.
 */
package me.about.intro.auth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.facebook.model.GraphUser;
import com.fullcontact.api.libs.fullcontact4j.FullContactException;
import com.fullcontact.api.libs.fullcontact4j.http.FCCallback;
import com.fullcontact.api.libs.fullcontact4j.http.person.PersonResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import me.about.api.AboutMe;
import me.about.api.ChangeContactRequest;
import me.about.api.ContactRequest;
import me.about.api.CreateRequest;
import me.about.api.SearchRequest;
import me.about.api.SuggestRequest;
import me.about.api.UploadRequest;
import me.about.api.model.BaseResponse;
import me.about.api.model.ContactResponse;
import me.about.api.model.CreateResponse;
import me.about.api.model.SearchResponse;
import me.about.api.model.SuggestResponse;
import me.about.intro.FinishActivity;
import me.about.intro.IntroDialogFragment;
import me.about.intro.MainActivity;
import me.about.intro.ProgressController;
import me.about.intro.R;
import me.about.intro.onboarding.BasicInformation;
import me.about.intro.ui.IntroCompoundEditText;
import me.about.intro.ui.PicassoUtil;
import me.about.intro.ui.SpannableUtil;
import me.about.intro.util.ActivityHelper;
import me.about.intro.util.FB;
import me.about.intro.util.KeyboardUtil;
import me.about.intro.util.TextUtil;

public class FacebookIntroActivity extends FinishActivity implements Session.StatusCallback {
    private static final String TAG = SignUpActivity.class.getSimpleName();

    /**
     * Allows 3 to 32 characters, each a letter, digit, dot or underscore. UsernameTextWatcher
     * first tests length, spaces and the last character so it can show a specific message, and
     * uses this pattern as the final catch-all.
     */
    private static final String USERNAME_PATTERN = "^[a-zA-Z0-9._]{3,32}$";

    /**
     * The two compound fields carry a checked flag, which only showUsernameOK and showEmailOK set
     * to true after the server reports the name or address free. validateGetStartedBtn reads this
     * flag.
     */
    private IntroCompoundEditText usernameView;
    private IntroCompoundEditText emailView;
    private EditText phoneView;
    private TextView usernameErrorView;
    private TextView emailErrorView;
    private TextView phoneErrorView;
    private ImageView profileView;

    /**
     * Shown while the Facebook profile loads and through the sign-up chain. Its animation callback
     * is also the point where the screen moves on to MainActivity.
     */
    private ProgressController progressController;

    private Button getStartedBtn;

    private UiLifecycleHelper uiHelper;
    /**
     * Both are null until the Graph "me" request completes. Until then signUpFacebook only hides
     * the progress and does nothing else.
     */
    private GraphUser facebookUser;
    private String facebookToken;

    /**
     * Set by loadFacebookUserPic. onContactsSaved and PersonCallback call toString on it, so they
     * rely on the picture load having run first.
     */
    private URI facebookProfilePicURI;
    /**
     * Becomes true only once a downloaded bitmap is shown in profileView. onContactsSaved uses it
     * to decide whether to upload that bitmap.
     */
    private boolean facebookProfilePicLoaded;
    /**
     * Kept so a newer picture download or onPause can cancel the one still running.
     */
    private ImageRequest lastRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides this screen in from the right. onBackPressed plays the reverse pair.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.activity_facebook_intro);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActivityHelper.transparentStatusBar(this, toolbar, findViewById(R.id.content));

        View progressLayout = findViewById(R.id.progress_container);
        progressController = new ProgressController(progressLayout);

        profileView = findViewById(R.id.user_pic);

        getStartedBtn = findViewById(R.id.get_started_btn);
        getStartedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGetStartedClick(v);
            }
        });

        usernameView = findViewById(R.id.username);
        usernameView.addTextChangedListener(new UsernameTextWatcher());
        emailView = findViewById(R.id.email);
        emailView.addTextChangedListener(new EmailTextWatcher());
        phoneView = findViewById(R.id.phone_number);
        phoneView.addTextChangedListener(new PhoneTextWatcher());
        usernameErrorView = findViewById(R.id.username_error);
        emailErrorView = findViewById(R.id.email_error);
        phoneErrorView = findViewById(R.id.phone_error);

        // The helper is built with this activity as its session status callback, so Facebook
        // session changes arrive in call(). It gets onCreate before the session is opened so it
        // can restore its saved state first.
        uiHelper = new UiLifecycleHelper(this, this);
        uiHelper.onCreate(savedInstanceState);
        openFacebookSession();

        if (getSupportActionBar() != null) {
            CharSequence title = SpannableUtil.proximaFromRes(this, R.string.create_intro);
            getSupportActionBar().setTitle(title);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The Up arrow hides the keyboard and then behaves exactly like Back. Any other item goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                KeyboardUtil.hideKeyboard(this, usernameView);
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void onGetStartedClick(View view) {
        KeyboardUtil.hideKeyboard(view.getContext(), view);
        signUpFacebook(facebookUser, facebookToken);
    }

    /**
     * The result goes to the Facebook helper so a login started from this screen can finish. Any
     * cancelled result, whatever its request code, then closes the screen through onBackPressed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        uiHelper.onResume();
    }

    @Override
    public void onBackPressed() {
        // The spinner is hidden after leaving, in case Back is pressed while a request is still
        // running.
        super.onBackPressed();
        progressController.hideProgress();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHelper.onPause();
        AppEventsLogger.deactivateApp(this);

        // Cancels the profile picture download and every request tagged with this activity. All
        // requests built in this class set that tag, so their listeners are not called for a
        // paused screen.
        if (lastRequest != null) {
            ImageDownloader.cancelRequest(lastRequest);
        }

        AboutMe.getInstance(this).cancelAll(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        uiHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    /**
     * A session that is neither opened nor closed is opened for reading with the app's permissions
     * and this callback. Otherwise a new active session is opened, with the login UI allowed.
     * Either way, success reaches call().
     */
    private void openFacebookSession() {
        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setPermissions(FB.PERMISSIONS).setCallback(this));
        } else {
            Session.openActiveSession(this, true, FB.PERMISSIONS, this);
        }
    }

    /**
     * Shows the progress, which the picture download callback later hides. The request callback
     * stores the token and user for signUpFacebook. Setting the email text also fires
     * EmailTextWatcher, which schedules its own search for a valid address. The direct
     * searchByEmail runs only when Facebook returned an email.
     */
    private void initFacebook(Session session, final String fbToken) {
        progressController.showProgress();

        Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                Log.d(TAG, "FB: user: " + user);
                String email = (String) user.getProperty("email");
                facebookToken = fbToken;
                facebookUser = user;

                emailView.setText((String) user.getProperty("email"));
                loadFacebookUserPic(user);
                suggestUsername(facebookUser);
                if (email != null) {
                    searchByEmail(email);
                }
            }
        }).executeAsync();
    }

    /**
     * Sends the Facebook first and last name to the suggest endpoint. A returned name is put in
     * the field and checked right away. Putting it in the field also triggers
     * UsernameTextWatcher's delayed check. Errors open the failure dialog.
     */
    private void suggestUsername(GraphUser facebookUser) {
        final SuggestRequest.Data data = new SuggestRequest.Data();
        data.firstName = facebookUser.getFirstName();
        data.lastName = facebookUser.getLastName();

        final String apiKey = AboutMe.getInstance(this).getApiKey();

        SuggestRequest request = new SuggestRequest(data,
                apiKey,
                new com.android.volley.Response.Listener<SuggestResponse>() {
                    @Override
                    public void onResponse(SuggestResponse response) {
                        if (response != null && response.getUsername() != null) {
                            usernameView.setText(response.getUsername());
                            searchByUsername(response.getUsername());
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processError(error);
                    }
                });
        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    /**
     * Builds the profile picture URI from the user id and the pixel sizes in the dimension
     * resources, then downloads it asynchronously. The progress is hidden whether or not a bitmap
     * arrives. A bad URI is only logged and hides the progress, and the picture flag stays false.
     */
    private void loadFacebookUserPic(GraphUser user) {
        try {
            int w = getResources().getDimensionPixelSize(R.dimen.fb_profile_pic_w);
            int h = getResources().getDimensionPixelSize(R.dimen.fb_profile_pic_h);
            facebookProfilePicURI = ImageRequest.getProfilePictureUrl(user.getId(), w, h);
            ImageRequest request = new ImageRequest.Builder(this, facebookProfilePicURI)
                    .setCallback(new ImageRequest.Callback() {
                        @Override
                        public void onCompleted(ImageResponse response) {
                            progressController.hideProgress();
                            if (response != null && response.getBitmap() != null) {
                                profileView.setImageBitmap(response.getBitmap());
                                facebookProfilePicLoaded = true;
                            }
                        }
                    })
                    .setCallerTag(this)
                    .build();
            // Cancels any earlier download so an older response cannot overwrite the picture or
            // the request reference.
            if (lastRequest != null) {
                ImageDownloader.cancelRequest(lastRequest);
            }
            lastRequest = request;
            ImageDownloader.downloadAsync(request);
        } catch (URISyntaxException e) {
            Log.d(TAG, e.getMessage(), e);
            progressController.hideProgress();
        }
    }

    /**
     * Creates the account from the current text of the username and email fields plus the Facebook
     * id, token and names. On success the progress stays visible and saveContacts continues the
     * chain. On error the progress is hidden and the failure dialog opens.
     */
    private void signUpFacebook(GraphUser user, String fbToken) {
        progressController.showProgress();

        Log.d(TAG, "FB: user: " + user);
        if (user != null) {
            CreateRequest.Data data = new CreateRequest.Data();
            data.username = usernameView.getText().toString();
            data.fbUid = user.getId();
            data.fbToken = fbToken;
            data.email = emailView.getText().toString();
            data.firstName = user.getFirstName();
            data.lastName = user.getLastName();
            // Sent with every create call made from this screen.
            data.extended = true;

            AboutMe.getInstance(this).create(data, new AboutMe.Callback<CreateResponse>() {
                @Override
                public void onResponse(CreateResponse response) {
                    saveContacts();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    progressController.hideProgress();
                    processError(error);
                }
            }, this);
        } else {
            progressController.hideProgress();
        }
    }

    /**
     * Sends the email and phone fields under the username that AboutMe reports after the create
     * call. A response stores the returned email and phone locally. onContactsSaved runs whenever
     * the request succeeds, even if the response object is null.
     */
    private void saveContacts() {
        final ChangeContactRequest.Data data = new ChangeContactRequest.Data();
        final String username = AboutMe.getInstance(FacebookIntroActivity.this).getUsername();
        final String apiKey = AboutMe.getInstance(this).getApiKey();
        final String accessToken = AboutMe.getInstance(this).getAccessToken();

        data.username = username;
        data.email = emailView.getText().toString();
        data.phone = phoneView.getText().toString();

        ChangeContactRequest request = new ChangeContactRequest(data,
                apiKey,
                accessToken,
                new com.android.volley.Response.Listener<ContactResponse>() {
                    @Override
                    public void onResponse(ContactResponse response) {
                        if (response != null) {
                            AboutMe.getInstance(FacebookIntroActivity.this).saveEmail(response.getEmail());
                            AboutMe.getInstance(FacebookIntroActivity.this).savePhone(response.getPhone());

                            // Move the cached change-contact answer to the key of the contact request
                            String changeUrl = ChangeContactRequest.url(data, apiKey, accessToken);
                            String goUrl = ContactRequest.url(username, apiKey, accessToken);
                            Cache.Entry cachedEntry = AboutMe.getInstance(FacebookIntroActivity.this).getCache().get(changeUrl);
                            if (cachedEntry != null && cachedEntry.data != null) {
                                AboutMe.getInstance(FacebookIntroActivity.this).getCache().put(goUrl, cachedEntry);
                                AboutMe.getInstance(FacebookIntroActivity.this).getCache().remove(changeUrl);
                            }
                        }
                        onContactsSaved();
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.getMessage(), error);
                        progressController.hideProgress();
                        processError(error);
                    }
                });
        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    /**
     * Invalidates the cached user pictures and prefetches them from the Facebook URL. If a bitmap
     * was shown, it is uploaded next. Otherwise MainActivity opens when the progress animation
     * finishes its current cycle, and the spinner stays up until then.
     */
    protected void onContactsSaved() {
        PicassoUtil.invalidateUserPic(this);
        PicassoUtil.invalidateUserPicSettings(this);
        PicassoUtil.fetchUserPic(FacebookIntroActivity.this, facebookProfilePicURI.toString());
        PicassoUtil.fetchUserPicSettings(FacebookIntroActivity.this, facebookProfilePicURI.toString());

        if (facebookProfilePicLoaded && profileView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) profileView.getDrawable()).getBitmap();
            uploadImage(bitmap);
        } else {
            progressController.setAnimationCallback(new ProgressController.AnimationCallback() {
                @Override
                public void onAnimationCycleEnd() {
                    Intent intent = new Intent(FacebookIntroActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            });
        }
    }

    /**
     * Uploads the shown bitmap with the stored API key and access token. Success moves to
     * MainActivity at the end of the animation cycle, as in onContactsSaved. Failure hides the
     * progress, shows the dialog and keeps the user on this screen.
     */
    private void uploadImage(Bitmap bitmap) {
        final String apiKey = AboutMe.getInstance(this).getApiKey();
        final String accessToken = AboutMe.getInstance(this).getAccessToken();

        UploadRequest request = new UploadRequest(bitmap,
                apiKey,
                accessToken,
                new com.android.volley.Response.Listener<BaseResponse>() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        progressController.setAnimationCallback(new ProgressController.AnimationCallback() {
                            @Override
                            public void onAnimationCycleEnd() {
                                Intent intent = new Intent(FacebookIntroActivity.this, MainActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            }
                        });
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.getMessage(), error);
                        progressController.hideProgress();
                        processError(error);
                    }
                });
        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    /**
     * Debounces email checks. The watcher is also the Runnable it posts, so each keystroke first
     * removes the pending run. For example, three valid keystrokes 100 ms apart post and remove
     * twice, and only one search runs, 300 ms after the third. Invalid or empty text is marked
     * immediately and never reaches the server.
     */
    private class EmailTextWatcher implements TextWatcher, Runnable {
        private static final int DELAY_MILLIS = 300;
        private Handler handler = new Handler();

        private CharSequence newEmail;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the latest text so the delayed run checks what is in the field when it fires.
            newEmail = s;
            handler.removeCallbacks(this);
            if (newEmail.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
                handler.postDelayed(EmailTextWatcher.this, DELAY_MILLIS);
            } else if (newEmail.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
                showEmailIncorrectWarning();
                validateGetStartedBtn();
            } else {
                hideEmailMarks();
                validateGetStartedBtn();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        /**
         * Runs the same three-way check again on the stored text. Only a non-empty, well-formed
         * address is searched.
         */
        @Override
        public void run() {
            if (newEmail.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
                searchByEmail(newEmail.toString());
            } else if (newEmail.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
                showEmailIncorrectWarning();
                validateGetStartedBtn();
            } else {
                hideEmailMarks();
                validateGetStartedBtn();
            }
        }
    }

    /**
     * Asks the server for users with this exact username. The button state is updated after every
     * reply. A request error opens the dialog and leaves the current marks unchanged.
     */
    private void searchByUsername(String username) {
        SearchRequest.Target target = new SearchRequest.Target();
        target.username = username;

        final String apiKey = AboutMe.getInstance(this).getApiKey();
        final String accessToken = AboutMe.getInstance(this).getAccessToken();

        SearchRequest request = new SearchRequest(target,
                apiKey,
                accessToken,
                new com.android.volley.Response.Listener<SearchResponse>() {
                    @Override
                    public void onResponse(SearchResponse response) {
                        // The response can arrive after the field was cleared. An empty field gets
                        // no mark whatever the result, and any non-empty result means the name is
                        // taken.
                        // A reply for a name that has since been edited is dropped; the text watcher has
                        // already marked the new name.
                        if (usernameView.length() > 0 && !username.equals(usernameView.getText().toString())) {
                            return;
                        }
                        if (usernameView.length() > 0) {
                            if (response != null
                                    && response.getResult() != null
                                    && response.getResult().size() > 0) {
                                showUsernameWarning(R.string.error_username_taken);
                            } else {
                                showUsernameOK();
                            }
                        } else {
                            hideUsernameMarks();
                        }
                        validateGetStartedBtn();
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.getMessage(), error);
                        processError(error);
                    }
                });
        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    /**
     * Marks the address as taken when the search returns any user, or as OK when it returns none.
     * Unlike the username search, a reply is applied even if the field has changed since. An empty
     * field clears the marks.
     */
    private void searchByEmail(String email) {
        SearchRequest.Target target = new SearchRequest.Target();
        target.email = email;

        final String apiKey = AboutMe.getInstance(this).getApiKey();
        final String accessToken = AboutMe.getInstance(this).getAccessToken();

        SearchRequest request = new SearchRequest(target,
                apiKey,
                accessToken,
                new com.android.volley.Response.Listener<SearchResponse>() {
                    @Override
                    public void onResponse(SearchResponse response) {
                        if (emailView.length() > 0) {
                            if (response != null
                                    && response.getResult() != null
                                    && response.getResult().size() > 0) {
                                showEmailTakenWarning();
                            } else {
                                showEmailOK();
                            }
                        } else {
                            hideEmailMarks();
                        }
                        validateGetStartedBtn();
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.getMessage(), error);
                        processError(error);
                    }
                });
        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    /**
     * The button requires both server-checked fields and a phone that is blank or valid. For
     * example, a checked email, a checked username and an empty phone enable it. Editing either
     * checked field clears its flag until the next search confirms it.
     */
    private void validateGetStartedBtn() {
        if (emailView.length() != 0 && emailView.isChecked() &&
                usernameView.length() != 0 && usernameView.isChecked() &&
                isPhoneValid()) {
            getStartedBtn.setEnabled(true);
        } else {
            getStartedBtn.setEnabled(false);
        }
    }

    /**
     * Only this method and showUsernameOK set a checked flag to true. The warning and hide methods
     * all clear it.
     */
    private void showEmailOK() {

        emailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.done_green, 0);
        emailView.setChecked(true);
        emailErrorView.setText(null);
    }

    private void showEmailTakenWarning() {
        emailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0);
        emailView.setChecked(false);
        emailErrorView.setText(R.string.error_email_taken);
    }

    private void showEmailIncorrectWarning() {
        emailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0);
        emailView.setChecked(false);
        emailErrorView.setText(R.string.error_email_incorrect);
    }

    private void hideEmailMarks() {
        emailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        emailView.setChecked(false);
        emailErrorView.setText(null);
    }

    /**
     * Debounces username checks in the same way as EmailTextWatcher. Local rules run in order and
     * stop at the first failure. For example, "ab" gets the length message and "john doe" gets the
     * spaces message. Only text that passes every rule posts a server search 300 ms later.
     */
    private class UsernameTextWatcher implements TextWatcher, Runnable {
        private static final int DELAY_MILLIS = 300;
        private Handler handler = new Handler();

        private String newUsername;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Removing the pending run first means a name that becomes invalid cancels any search
            // already scheduled for an earlier valid name.
            newUsername = s.toString();
            handler.removeCallbacks(this);
            if (newUsername.length() == 0) {
                hideUsernameMarks();
                validateGetStartedBtn();
            } else if (newUsername.length() < 3 || newUsername.length() > 32) {
                showUsernameWarning(R.string.error_username_length);
                validateGetStartedBtn();
            } else if (newUsername.contains(" ")) {
                showUsernameWarning(R.string.error_username_spaces);
                validateGetStartedBtn();
            } else if (!TextUtil.endsWithAlphaNumeric(newUsername)) {
                showUsernameWarning(R.string.error_username_ends);
                validateGetStartedBtn();
            } else if (!Pattern.matches(USERNAME_PATTERN, newUsername)) {
                showUsernameWarning(R.string.error_username_incorrect);
                validateGetStartedBtn();
            } else {
                handler.postDelayed(this, DELAY_MILLIS);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void run() {
            if (newUsername.length() > 0) {
                searchByUsername(newUsername);
            } else {
                hideUsernameMarks();
                validateGetStartedBtn();
            }
        }
    }

    private void showUsernameOK() {
        usernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.done_green, 0);
        usernameView.setChecked(true);
        usernameErrorView.setText(null);
    }

    private void showUsernameWarning(int resId) {
        usernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0);
        usernameView.setChecked(false);
        usernameErrorView.setText(resId);
    }

    private void hideUsernameMarks() {
        usernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        usernameView.setChecked(false);
        usernameErrorView.setText(null);
    }

    /**
     * Validates the phone immediately on each change, with no delay and no server request. The
     * field is optional: an empty phone clears the marks.
     */
    private class PhoneTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (phoneView.length() == 0) {
                hidePhoneMarks();
            } else if (isPhoneValid()) {
                showPhoneOK();
            } else {
                showPhoneWarning();
            }
            validateGetStartedBtn();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * The phone field has no checked flag. Its validity is recomputed by isPhoneValid each time
     * the button is checked.
     */
    private void showPhoneOK() {
        phoneView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.done_green, 0);
        phoneErrorView.setText(null);
    }

    private void showPhoneWarning() {
        phoneView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0);
        phoneErrorView.setText(R.string.error_phone_incorrect);
    }

    private void hidePhoneMarks() {
        phoneView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        phoneErrorView.setText(null);
    }

    /**
     * An empty field counts as valid, which is what makes the phone optional. Otherwise the whole
     * text must match the platform's phone pattern.
     */
    private boolean isPhoneValid() {
        if (phoneView.length() == 0) {
            return true;
        } else {
            String phone = phoneView.getText().toString();
            return Patterns.PHONE.matcher(phone).matches();
        }
    }

    /**
     * Volley's NoConnectionError is a subclass of NetworkError, so it is tested first to get the
     * more specific message. Any error type not listed shows its own message under the same title.
     */
    private void processError(VolleyError error) {
        if (error instanceof NoConnectionError) {
            IntroDialogFragment
                    .newInstance(R.string.sign_up_failed_title, R.string.connection_error)
                    .show(getFragmentManager());
        } else if (error instanceof NetworkError) {
            IntroDialogFragment
                    .newInstance(R.string.sign_up_failed_title, R.string.network_error)
                    .show(getFragmentManager());
        } else if (error instanceof ServerError) {
            IntroDialogFragment
                    .newInstance(R.string.sign_up_failed_title, R.string.server_error)
                    .show(getFragmentManager());
        } else {
            IntroDialogFragment
                    .newInstance(R.string.sign_up_failed_title, error.getMessage())
                    .show(getFragmentManager());
        }
    }

    /**
     * Every callback with an open state, which includes a token update, reruns initFacebook with
     * the current access token. A closed state is only logged.
     */
    @Override
    public void call(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            String token = session.getAccessToken();
            Log.d(TAG, "FB: Logged in...");
            initFacebook(session, token);
        } else if (state.isClosed()) {
            Log.d(TAG, "FB: Logged out...");
        }
    }

    /**
     * Opens the basic information screen, filled from the FullContact person data
     * or, when that lookup fails, from the Facebook profile.
     */
    private class PersonCallback implements FCCallback<PersonResponse> {
        private final GraphUser user;

        PersonCallback(GraphUser user) {
            this.user = user;
        }

        /**
         * Fills the basic information screen from the person data. Email always comes from the
         * Facebook user, and the photo is the first person photo or, if there is none, the
         * Facebook profile URL.
         */
        @Override
        public void success(PersonResponse personResponse) {
            Log.d("FC", "Success");
            Intent intent = new Intent(FacebookIntroActivity.this, BasicInformation.class);
            intent.putExtra("firstName", personResponse.getContactInfo().getGivenName());
            intent.putExtra("lastName", personResponse.getContactInfo().getFamilyName());
            intent.putExtra("email", user.getProperty("email").toString());
            intent.putExtra("location", personResponse.getDemographics().getLocationGeneral());
            if (!personResponse.getPhotos().isEmpty())
                intent.putExtra("photoURL", personResponse.getPhotos().get(0).getUrl());
            else
                intent.putExtra("photoURL", facebookProfilePicURI.toString());
            startActivity(intent);
        }

        /**
         * Uses only the Facebook profile. The location is the toString of the Graph location
         * object, and the photo is the Facebook profile URL.
         */
        public void failure(FullContactException e) {
            Log.d("FC", "Failure");
            Intent intent = new Intent(FacebookIntroActivity.this, BasicInformation.class);
            intent.putExtra("firstName", user.getFirstName());
            intent.putExtra("lastName", user.getLastName());
            intent.putExtra("email", user.getProperty("email").toString());
            intent.putExtra("location", user.getLocation().toString());
            intent.putExtra("photoURL", facebookProfilePicURI.toString());
            startActivity(intent);
        }
    }
}
