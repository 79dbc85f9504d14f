/*
 * Runs sign-up through a Twitter account. onCreate wires the form and clicks the Twitter login
 * button at once. A successful session goes to initTwitter, which fetches the Twitter user and the
 * account email. The user callback loads the profile picture, asks the backend for a suggested
 * username, and runs a FullContact lookup that opens BasicInformation. Username and email are
 * checked locally on each edit, then remotely after a 300 ms pause, and the Get Started button is
 * enabled only when username, email and phone all pass. Pressing it chains account creation,
 * contact saving and an optional picture upload before opening MainActivity; the Twitter callbacks
 * fill fields such as user, authToken and profilePicURL that this chain reads later.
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
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.facebook.AppEventsLogger;
import com.fullcontact.api.libs.fullcontact4j.FullContact;
import com.fullcontact.api.libs.fullcontact4j.FullContactException;
import com.fullcontact.api.libs.fullcontact4j.http.FCCallback;
import com.fullcontact.api.libs.fullcontact4j.http.person.PersonRequest;
import com.fullcontact.api.libs.fullcontact4j.http.person.PersonResponse;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.models.User;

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
import me.about.intro.util.KeyboardUtil;
import me.about.intro.util.TextUtil;

public class TwitterIntroActivity extends FinishActivity {
    /**
     * 3 to 32 letters, digits, dots or underscores. UsernameTextWatcher checks it last, after the
     * length, space and ending checks, so here it only rejects other characters, such as a hyphen.
     */
    private static final String USERNAME_PATTERN = "^[a-zA-Z0-9._]{3,32}$";
    private static final String TAG = SignUpActivity.class.getSimpleName();

    /**
     * The checked state of these fields is set to true only after a remote search finds the value
     * free, and validateGetStartedBtn reads it as "available".
     */
    private IntroCompoundEditText usernameView, emailView;
    private EditText phoneView;
    private TextView usernameErrorView, emailErrorView, phoneErrorView;
    private Button getStartedBtn;
    private ImageView profileView;

    private ProgressController progressController;

    /**
     * Filled by initTwitter from the session. signUpTwitter later cuts the token sent to the
     * backend out of this object's string form.
     */
    private TwitterAuthToken authToken;
    private String userName;
    private Long userId;
    /**
     * Stays null until the users-service call in initTwitter succeeds. signUpTwitter does nothing
     * while it is null, and initTwitterUser reads it from its callbacks.
     */
    private User user;
    /**
     * Holds the "bigger" variant built in loadTwitterUserPic. onContactsSaved prefetches it
     * through Picasso.
     */
    private String profilePicURL;
    /**
     * Set from requestEmail. The same value is written into emailView, so it goes through the
     * email checks like typed text.
     */
    private String email;
    //Full Contact Stuff
    private FullContact fullContact;
    private String fullContactApiKey = "YOUR_FULLCONTACT_API_KEY";
    /**
     * Built in initTwitterUser from the Twitter screen name.
     */
    private PersonRequest personRequest;
    private PersonResponse personResponse;

    /**
     * Set once loadTwitterUserPic has handed the URL to Picasso, not when the image arrives.
     * onContactsSaved therefore also checks that profileView really holds a bitmap before
     * uploading.
     */
    private boolean twitterProfilePicLoaded;

    private TwitterLoginButton twitterLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enter animation. onBackPressed plays the reverse pair when leaving.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.activity_twitter_intro);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActivityHelper.transparentStatusBar(this, toolbar, findViewById(R.id.content));

        // Create a FullContact client with your API key
        fullContact = FullContact.withApiKey(fullContactApiKey).build();

        View progressLayout = findViewById(R.id.progress_container);
        // Shown while Twitter data loads and through the whole sign-up chain. It is hidden on
        // errors, on back, and once the Twitter picture load starts.
        progressController = new ProgressController(progressLayout);

        profileView = (ImageView) findViewById(R.id.user_pic);

        getStartedBtn = (Button) findViewById(R.id.get_started_btn);
        // The button's enabled state is managed only by validateGetStartedBtn, so a click means
        // all three fields passed their last check.
        getStartedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGetStartedClick(view);
            }
        });

        usernameView = (IntroCompoundEditText) findViewById(R.id.username);
        // Every edit runs the local username checks and, if they pass, a delayed availability
        // search.
        usernameView.addTextChangedListener(new UsernameTextWatcher());


        emailView = (IntroCompoundEditText) findViewById(R.id.email);
        // setText calls from requestEmail also fire this watcher, so an email taken from Twitter
        // is validated and searched too.
        emailView.addTextChangedListener(new EmailTextWatcher());

        phoneView = (EditText) findViewById(R.id.phone_number);
        phoneView.addTextChangedListener(new PhoneTextWatcher());

        usernameErrorView = (TextView) findViewById(R.id.username_error);
        emailErrorView = (TextView) findViewById(R.id.email_error);
        phoneErrorView = (TextView) findViewById(R.id.phone_error);

        twitterLoginButton = (TwitterLoginButton) findViewById(R.id.twitter_login_btn);
        // On failure only a toast is shown. user stays null, so a later Get Started click just
        // hides the progress and returns.
        twitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Toast t = Toast.makeText(getApplicationContext(), "Signed in!", Toast.LENGTH_SHORT);
                t.show();
                // The signed-in session supplies the token, screen name and id that initTwitter
                // reads.
                TwitterSession session = result.data;
                initTwitter(session);
            }

            @Override
            public void failure(TwitterException exception) {
                Toast t = Toast.makeText(getApplicationContext(), "Test Failed", Toast.LENGTH_SHORT);
                t.show();
            }
        });

        twitterLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast t = Toast.makeText(getApplicationContext(), "Twitter Button Clicked", Toast.LENGTH_SHORT);
                t.show();
            }
        });

        // Login starts as soon as the screen is built. The login result comes back through
        // onActivityResult, which must pass it on to twitterLoginButton for the callback above to
        // run.
        findViewById(R.id.twitter_login_btn).performClick();
        //immediately bring up the login option (calls the onClick on the Login Button)

        if (getSupportActionBar() != null) {
            // The title is built from the string resource by SpannableUtil. The up arrow enabled
            // below arrives as android.R.id.home in onOptionsItemSelected.
            @SuppressWarnings("ConstantConditions") CharSequence title = SpannableUtil.proximaFromRes(this,
                    R.string.create_intro);
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The up arrow behaves like the back key. Other items go to the superclass, whose return
        // value is passed through.
        switch (item.getItemId()) {
            case android.R.id.home:
                // hide the soft keyboard and exit this activity
                KeyboardUtil.hideKeyboard(this, usernameView);
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Starts account creation flow: creates the account and saves the user's contact info once that's done.
     *
     * @param view - the get started button
     */
    private void onGetStartedClick(View view) {
        // hide the soft keyboard
        KeyboardUtil.hideKeyboard(view.getContext(), view);
        signUpTwitter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result for any request code, such as backing out of Twitter login, closes
        // this screen.
        if (resultCode == RESULT_CANCELED) {
            onBackPressed();
        }
        // The result is still passed on after a cancel, so the login button can finish or report
        // its own flow.
        twitterLoginButton.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause for Facebook app-event tracking.
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Hides the spinner left by a sign-up or Twitter lookup that was still running when the
        // user went back.
        progressController.hideProgress();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        // Every request built in this class is tagged with this activity, which is the tag passed
        // here when the screen pauses.
        AboutMe.getInstance(this).cancelAll(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void openTwitterSession() {
        Toast t = Toast.makeText(getApplicationContext(), "Twitter Sign-in", Toast.LENGTH_SHORT);
        t.show();
    }

    /**
     * Shows progress, then starts two calls in parallel whose replies may come back in either
     * order: the Twitter user lookup, and the account email request.
     */
    private void initTwitter(final TwitterSession session)    //gets info from the Session
    {

        progressController.showProgress();

        // The cast assumes a Twitter session token. The token is kept for signUpTwitter.
        authToken = (TwitterAuthToken) session.getAuthToken();
        userName = session.getUserName();
        userId = session.getUserId();

        Log.e("twitter userName", userName);
        Log.e("twitter userId", userId + "");

        // On success this stores the user and then, in order, loads the picture (which hides the
        // progress), suggests a username from the display name, and runs the FullContact lookup,
        // which needs user already set. On failure it only logs, so the progress stays visible and
        // user stays null.
        new MyTwitterApiClient(session).getUsersService().show(session.getUserId(), null, true, new Callback<User>() {
            @Override
            public void success(Result<User> result) {
                user = result.data;
                loadTwitterUserPic(user.profileImageUrl);
                suggestUsername(user.name);
                initTwitterUser();
            }

            @Override
            public void failure(TwitterException exception) {
                Log.d("Twitter", "exception is " + exception);
            }
        });

        TwitterAuthClient authClient = new TwitterAuthClient();
        // Only a String result is used. Writing it into emailView fires EmailTextWatcher. On
        // failure a toast is shown and the email field is left as it was.
        authClient.requestEmail(session, new Callback() {
            @Override
            public void success(Result result) {
                if (result.data instanceof String) {
                    email = (String) result.data;
                    emailView.setText(email);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                Toast t = Toast.makeText(getApplicationContext(), "Email Failed", Toast.LENGTH_SHORT);
                t.show();
            }
        });

    }

    /**
     * Must run after user is set, because both callbacks read it. Both outcomes open
     * BasicInformation with the same extras: firstName, lastName, email, location and photoURL.
     */
    private void initTwitterUser()  //looks up the Twitter user with the FullContact API and passes the data on by intent
    {



        personRequest = fullContact.buildPersonRequest()
                .twitterName(user.screenName)
                .build();

        fullContact.sendRequest(personRequest, new FCCallback<PersonResponse>() {

            @Override
            public void success(PersonResponse personResponse) {

                Log.d("FullContact", "Success");

                Intent twitterIntent = new Intent(TwitterIntroActivity.this, BasicInformation.class);
                // On success the names and location come from FullContact, while the email always
                // comes from the Twitter user.
                twitterIntent.putExtra("firstName", personResponse.getContactInfo().getGivenName());
                twitterIntent.putExtra("lastName", personResponse.getContactInfo().getFamilyName());
                twitterIntent.putExtra("email", user.email);
                twitterIntent.putExtra("location", personResponse.getDemographics().getLocationGeneral());
                // Uses the first FullContact photo. An empty list falls back to the Twitter image
                // URL as given, not the "bigger" variant stored in profilePicURL.
                if (!personResponse.getPhotos().isEmpty()) {
                    twitterIntent.putExtra("photoURL", personResponse.getPhotos().get(0).getUrl());
                } else {
                    twitterIntent.putExtra("photoURL", user.profileImageUrl);
                }

                startActivity(twitterIntent);

            }

            @Override
            public void failure(FullContactException e) {

                Log.d("FC", "Failure");

                // The failure path fills the same extras from the Twitter user alone.
                Intent twitterIntent = new Intent(TwitterIntroActivity.this, BasicInformation.class);
                // Same first-space split as in signUpTwitter. "Jane Doe" gives "Jane" and "Doe", and
                // a single word leaves the last name "".
                int spaceIndex = user.name.indexOf(" ");
                twitterIntent.putExtra("firstName", spaceIndex >= 0 ? user.name.substring(0, spaceIndex) : user.name);
                twitterIntent.putExtra("lastName", spaceIndex >= 0 ? user.name.substring(spaceIndex + 1) : "");
                twitterIntent.putExtra("email", user.email);
                // Twitter's free-text profile location.
                twitterIntent.putExtra("location", user.location);

                twitterIntent.putExtra("photoURL", user.profileImageUrl);

                startActivity(twitterIntent);
            }
        });

    }   //called upon retrieving user from the Twitter API

    /**
     * Splits the display name at the first space ("Jane" gives first "Jane", last ""), then asks
     * the backend for a free username. A non-null suggestion is put into the field and searched at
     * once. Setting the text also fires UsernameTextWatcher, which may schedule one more search
     * 300 ms later.
     */
    private void suggestUsername(String name)
    {
        SuggestRequest.Data data = new SuggestRequest.Data();
        int spaceIndex = name.indexOf(" ");
        data.firstName = spaceIndex >= 0 ? name.substring(0, spaceIndex) : name;
        data.lastName = spaceIndex >= 0 ? name.substring(spaceIndex + 1) : "";
        Log.d("name", data.firstName + " " + data.lastName);

        // Only the API key is sent; no access token exists before sign-up.
        String apiKey = AboutMe.getInstance(this).getApiKey();

        SuggestRequest request = new SuggestRequest(data, apiKey, new Response.Listener<SuggestResponse>() {
            @Override
            public void onResponse(SuggestResponse response) {
                if (response != null && response.getUsername() != null) {
                    usernameView.setText(response.getUsername());
                    searchByUsername(response.getUsername());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                processError(error);
            }
        });

        // Tagged so that the onPause cancel covers it.
        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    private void loadTwitterUserPic(String profilePicURL)
    {
        // Size comes from the profile-picture dimension resources, so Picasso scales to what
        // profileView shows.
        int width = getResources().getDimensionPixelSize(R.dimen.fb_profile_pic_w);
        int height = getResources().getDimensionPixelSize(R.dimen.fb_profile_pic_h);
        Log.e("propiclinkbefore", profilePicURL);
        // Swaps every "normal" in the URL for "bigger" to request Twitter's larger size, for
        // example ".../abc_normal.jpg" becomes ".../abc_bigger.jpg".
        this.profilePicURL = profilePicURL.replace("normal", "bigger");
        Log.e("propiclinkafter", this.profilePicURL);
        PicassoUtil.load(this, this.profilePicURL, width, height, profileView);
        twitterProfilePicLoaded = true;
        // Hidden here even though the username suggestion and the FullContact lookup may still be
        // running.
        progressController.hideProgress();
    }

    /**
     * Needs user from the Twitter lookup. While it is null, the progress is shown and hidden again
     * with nothing sent.
     */
    private void signUpTwitter()
    {
        progressController.showProgress();

        Log.d(TAG, "Twitter user: " + user);

        if(  user == null ) {
            progressController.hideProgress();
            return;
        }

        CreateRequest.Data data = new CreateRequest.Data();
        data.username = usernameView.getText().toString();
        String newToken = authToken.toString();
        // Keeps the text between the first "-" and the first "," of the token's string form, so
        // "a-b,c" gives "b". Without a "-" the cut starts at 0. Without a "," substring throws
        // StringIndexOutOfBoundsException.
        data.twitterToken = newToken.substring(newToken.indexOf("-") + 1, newToken.indexOf(","));
        // Read from the field rather than the Twitter email, so the user's edits are what get
        // sent.
        data.email = emailView.getText().toString();

        // The split is at the first space: "Mary Ann Lee" gives first "Mary" and last "Ann Lee". A
        // single word leaves the last name "".
        int spaceIndex = user.name.indexOf(" ");
        data.firstName = spaceIndex >= 0 ? user.name.substring(0, spaceIndex) : user.name;
        data.lastName = spaceIndex >= 0 ? user.name.substring(spaceIndex + 1) : "";

        data.extended = true;

        // The progress stays visible from here through saveContacts and the upload. An error hides
        // it and shows a dialog.
        AboutMe.getInstance(this).create(data, new AboutMe.Callback<CreateResponse>() {
            @Override
            public void onResponse(CreateResponse response) {
                // account has been created, now save the contact info
                saveContacts();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                progressController.hideProgress();
                processError(error);
            }
        }, this);
    }

    /**
     * Runs only after create succeeds, and reads the username, key and token that AboutMe holds at
     * that point. It sends the current email and phone fields; an empty phone is allowed by
     * isPhoneValid.
     */
    private void saveContacts() {
        // change contact info (email)
        final ChangeContactRequest.Data data = new ChangeContactRequest.Data();

        final String username = AboutMe.getInstance(this).getUsername();
        final String key = AboutMe.getInstance(this).getApiKey();
        final String accessToken = AboutMe.getInstance(this).getAccessToken();

        data.username = username;
        data.email = emailView.getText().toString();
        data.phone = phoneView.getText().toString();
        ChangeContactRequest request = new ChangeContactRequest(data, key, accessToken, new Response.Listener<ContactResponse>() {
            @Override
            public void onResponse(ContactResponse response) {
                // A null response skips the local saves and the cache move, but the flow still
                // goes on to onContactsSaved.
                if(response != null) {
                    AboutMe.getInstance(TwitterIntroActivity.this).saveEmail(response.getEmail());
                    AboutMe.getInstance(TwitterIntroActivity.this).savePhone(response.getPhone());
                    // move cached user Contact to new username
                    String cacheUrlFrom = ChangeContactRequest.url(data, key, accessToken);
                    String cacheUrlTo = ContactRequest.url(username, key, accessToken);
                    Cache.Entry entry = AboutMe.getInstance(TwitterIntroActivity.this).getCache().get(cacheUrlFrom);
                    if(entry != null && entry.data != null) {
                        AboutMe.getInstance(TwitterIntroActivity.this).getCache().put(cacheUrlTo, entry);
                        AboutMe.getInstance(TwitterIntroActivity.this).getCache().remove(cacheUrlFrom);
                    }
                }
                onContactsSaved();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stops the chain here. The account already exists, and the user stays on this
                // screen with a dialog.
                Log.e(TAG, error.getMessage(), error);
                progressController.hideProgress();
                processError(error);
            }
        });
        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    /**
     * Drops the cached user pictures, prefetches the new Twitter picture by profilePicURL, then
     * uploads the shown bitmap if there is one. Otherwise it goes straight to the deferred move to
     * MainActivity.
     */
    protected void onContactsSaved()
    {

        PicassoUtil.invalidateUserPic(this);
        PicassoUtil.invalidateUserPicSettings(this);

        // fetch new profile pic into memory cache
        PicassoUtil.fetchUserPic(this, profilePicURL);
        //store sizes, when no profile image to orient profile placeholder
        PicassoUtil.fetchUserPicSettings(this, profilePicURL);

        // upload user twitter profile picture to about me
        if (twitterProfilePicLoaded && profileView.getDrawable() instanceof BitmapDrawable) {
            // If Picasso has not finished, the drawable may be a placeholder that is not a
            // BitmapDrawable. In that case the upload is skipped.
            Bitmap bitmap = ((BitmapDrawable) profileView.getDrawable()).getBitmap();
            uploadImage(bitmap);
        } else {
            // Navigation waits for the progress animation's cycle end instead of starting at once.
            // The progress is not hidden first.
            progressController.setAnimationCallback(new ProgressController.AnimationCallback() {
                @Override
                public void onAnimationCycleEnd() {
                    // open to my profile
                    Intent intent = new Intent(TwitterIntroActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            });
        }
    }

    /**
     * Uploads with the new account's key and token. Success uses the same deferred move to
     * MainActivity as onContactsSaved. An error hides the progress and shows a dialog.
     */
    private void uploadImage(Bitmap bitmap) {
        final String apiKey = AboutMe.getInstance(this).getApiKey();
        final String accessToken = AboutMe.getInstance(this).getAccessToken();

        UploadRequest request = new UploadRequest(bitmap, apiKey, accessToken, new Response.Listener<BaseResponse>() {
            @Override
            public void onResponse(BaseResponse response) {
                // open to my profile
                progressController.setAnimationCallback(new ProgressController.AnimationCallback() {
                    @Override
                    public void onAnimationCycleEnd() {
                        Intent intent = new Intent(TwitterIntroActivity.this, MainActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                });
            }
        }, new Response.ErrorListener() {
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
     * Any non-empty result list means the username is taken. An empty or null result marks it
     * free.
     */
    private void searchByUsername(String username) {
        SearchRequest.Target target = new SearchRequest.Target();
        target.username = username;

        String apiKey = AboutMe.getInstance(this).getApiKey();
        String accessToken = AboutMe.getInstance(this).getAccessToken();

        SearchRequest request = new SearchRequest(target, apiKey, accessToken,
                new Response.Listener<SearchResponse>() {
                    @Override
                    public void onResponse(SearchResponse response) {
                        // The field may have been cleared while the request was in flight. An
                        // empty field hides the marks instead of showing a stale result. Any
                        // non-empty result list means the username is taken.
                        // A reply for a name that has since been edited is dropped; the text watcher has
                        // already marked the new name.
                        if (usernameView.length() > 0 && !username.equals(usernameView.getText().toString())) {
                            return;
                        }
                        if (usernameView.length() > 0) {
                            if (response != null && response.getResult() != null && response.getResult().size() > 0) {
                                showUsernameWarning(R.string.error_username_taken);
                            } else {
                                showUsernameOK();
                            }
                        } else {
                            hideUsernameMarks();
                        }
                        // Rechecked because the field's checked state may have just changed.
                        validateGetStartedBtn();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
                // The field's marks are left as they were. Only a dialog appears.
                processError(error);
            }
        });
        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    /**
     * Any non-empty result marks the email as taken. A field emptied meanwhile clears its marks
     * instead of showing the reply.
     */
    private void searchByEmail(String email) {
        SearchRequest.Target target = new SearchRequest.Target();
        target.email = email;

        String apiKey = AboutMe.getInstance(this).getApiKey();
        String accessToken = AboutMe.getInstance(this).getAccessToken();

        SearchRequest request = new SearchRequest(target, apiKey, accessToken,
                new Response.Listener<SearchResponse>() {
                    @Override
                    public void onResponse(SearchResponse response) {
                        if (emailView.length() > 0) {
                            if (response != null && response.getResult() != null && response.getResult().size() > 0) {
                                showEmailTakenWarning();
                            } else {
                                showEmailOK();
                            }
                        } else {
                            hideEmailMarks();
                        }
                        validateGetStartedBtn();
                    }
                }, new Response.ErrorListener() {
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
     * Example: username and email checked and phone "abc" leaves the button disabled, while the
     * same with an empty phone enables it. Checked states become true only in showEmailOK and
     * showUsernameOK.
     */
    private void validateGetStartedBtn() {
        if(emailView.length() != 0 && emailView.isChecked() &&
                usernameView.length() != 0 && usernameView.isChecked() &&
                isPhoneValid()) {
            getStartedBtn.setEnabled(true);
        } else {
            getStartedBtn.setEnabled(false);
        }
    }

    private void showEmailOK() {
        // Zero resource ids leave the other sides empty, so only the right-side icon shows.
        emailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.done_green, 0);
        // The only place the email field is marked checked.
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

    private void showUsernameOK() {
        // The only place the username field is marked checked.
        usernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.done_green, 0);
        usernameView.setChecked(true);
        usernameErrorView.setText(null);
    }

    private void showUsernameWarning(int stringId) {
        usernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0);
        usernameView.setChecked(false);
        usernameErrorView.setText(stringId);
    }

    private void hideUsernameMarks() {
        usernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        usernameView.setChecked(false);
        usernameErrorView.setText(null);
    }

    /**
     * The phone field has no checked state. Its validity is recomputed by isPhoneValid whenever it
     * is needed.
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
     * Maps each Volley error type to a dialog message. NoConnectionError is a subclass of
     * NetworkError in Volley, so it must be tested first to get its own message. Any other error
     * shows its own message text.
     */
    private void processError(VolleyError error) {
        if (error instanceof NoConnectionError) {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title, R.string.connection_error).show(getFragmentManager());
        } else if (error instanceof NetworkError) {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title, R.string.network_error).show(getFragmentManager());
        } else if (error instanceof ServerError) {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title, R.string.server_error).show(getFragmentManager());
        } else {
            Log.d("oh", "shit");
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title, error.getMessage()).show(getFragmentManager());
        }
    }

    /**
     * An empty phone counts as valid, which makes the field optional. Otherwise the whole text
     * must match Android's Patterns.PHONE, so "abc" fails.
     */
    private boolean isPhoneValid() {
        boolean valid = true;
        if(phoneView.length() == 0) {
            valid = true;
        } else {
            // check phone number matches Patterns.PHONE
            String phone = phoneView.getText().toString();
            valid = Patterns.PHONE.matcher(phone).matches();
        }
        return valid;
    }

    // performs remote validation and shows checkmark
    private class UsernameTextWatcher implements TextWatcher, Runnable {
        /**
         * Debounce delay: a search starts only after 300 ms with no further edits.
         */
        private static final int DELAY_MILLIS = 300;

        /**
         * Created in onCreate on the main thread, so run and the searches it starts happen there.
         */
        private Handler handler = new Handler();
        private String newUsername; // new username to do remote validate

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        // make sure we perform the search only when use stopped typing for awhile
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            newUsername = s.toString();
            // Cancels the search queued by the previous keystroke. Typing "abcd" quickly gives one
            // search, run 300 ms after the "d".
            handler.removeCallbacks(this);
            // The checks run in order and the first one that fails sets the message. Each failure
            // marks the field unchecked, so the button is recomputed.
            if(newUsername.length() == 0) {
                hideUsernameMarks();
                validateGetStartedBtn();
            } else if(newUsername.length() < 3 || newUsername.length() > 32) {
                showUsernameWarning(R.string.error_username_length);
                validateGetStartedBtn();
            } else if(newUsername.contains(" ")) {
                showUsernameWarning(R.string.error_username_spaces);
                validateGetStartedBtn();
            } else if(!TextUtil.endsWithAlphaNumeric(newUsername)) {
                showUsernameWarning(R.string.error_username_ends);
                validateGetStartedBtn();
            } else if(!Pattern.matches(USERNAME_PATTERN, newUsername)) {
                showUsernameWarning(R.string.error_username_incorrect);
                validateGetStartedBtn();
            } else {
                // schedule search call in delayed handler
                handler.postDelayed(this, DELAY_MILLIS);
            }
        }
        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void run() {
            // newUsername passed the local checks when run was posted, and any later edit removes
            // the post, so normally only the search branch runs.
            if(newUsername.length() > 0) {
                searchByUsername(newUsername);
            } else {
                hideUsernameMarks();
                validateGetStartedBtn();
            }
        }
    }

    /**
     * Same debounce as the username watcher. The format is checked with Patterns.EMAIL_ADDRESS
     * before a search is queued, and checked again when run fires.
     */
    private class EmailTextWatcher implements TextWatcher, Runnable {
        private static final int DELAY_MILLIS = 300;

        private Handler handler = new Handler();
        private CharSequence newEmail; // new email to do remote validate

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            newEmail = s;
            handler.removeCallbacks(this);
            // A well-formed address waits 300 ms for a search, a malformed one is flagged at once,
            // and an empty field just clears the marks.
            if(newEmail.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
                handler.postDelayed(this, DELAY_MILLIS);
            } else if(newEmail.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
                showEmailIncorrectWarning();
                validateGetStartedBtn();
            } else {
                hideEmailMarks();
                validateGetStartedBtn();
            }
        }
        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void run() {
            // Repeats the decision in onTextChanged against newEmail as it is when run fires.
            if(newEmail.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
                searchByEmail(newEmail.toString());
            } else if(newEmail.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
                showEmailIncorrectWarning();
                validateGetStartedBtn();
            } else {
                hideEmailMarks();
                validateGetStartedBtn();
            }
        }
    }

    /**
     * No delay and no remote check. Each edit updates the phone marks and the button state at
     * once.
     */
    private class PhoneTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same rule as isPhoneValid: empty shows no marks and still counts as valid.
            if(phoneView.length() == 0) {
                hidePhoneMarks();
            } else if(isPhoneValid()) {
                showPhoneOK();
            } else {
                showPhoneWarning();
            }
            validateGetStartedBtn();
        }
        @Override
        public void afterTextChanged(Editable s) {}
    }

}
