/*
 * Drives a sign-up screen that connects to Google sign-in as soon as it opens, fills the form from
 * the signed-in profile, and then passes the gathered details to the next onboarding screen.
 * onCreate wires the username, email and phone fields to text watchers. These mark each field and
 * recompute whether the Get Started button is enabled. Username and email checks wait 300 ms after
 * the last edit before a server search reports whether the value is taken. Google connection
 * callbacks either resolve a failure with the user, show an error dialog, or, on first connect,
 * run updateUI(true), which suggests a username, fills the email and looks the person up with
 * FullContact. The flags mShouldResolve and mIsResolving are shared by onConnectionFailed,
 * showErrorDialog and onActivityResult, so a new resolution is not started while one is showing.
 */
package me.about.intro.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.fullcontact.api.libs.fullcontact4j.FullContact;
import com.fullcontact.api.libs.fullcontact4j.FullContactException;
import com.fullcontact.api.libs.fullcontact4j.http.FCCallback;
import com.fullcontact.api.libs.fullcontact4j.http.person.PersonRequest;
import com.fullcontact.api.libs.fullcontact4j.http.person.PersonResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import me.about.api.AboutMe;
import me.about.api.SearchRequest;
import me.about.api.SuggestRequest;
import me.about.api.UploadRequest;
import me.about.api.model.BaseResponse;
import me.about.api.model.SearchResponse;
import me.about.api.model.SuggestResponse;
import me.about.intro.FinishActivity;
import me.about.intro.IntroDialogFragment;
import me.about.intro.MainActivity;
import me.about.intro.ProgressController;
import me.about.intro.R;
import me.about.intro.onboarding.BasicInformation;
import me.about.intro.ui.IntroCompoundEditText;
import me.about.intro.util.ActivityHelper;
import me.about.intro.util.KeyboardUtil;
import me.about.intro.util.TextUtil;

/**
 * The activity registers itself as the Facebook session callback and as both Google API client
 * listeners, so all sign-in events arrive on this one object.
 */
public class GoogleIntroActivity extends FinishActivity implements
        Session.StatusCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GoogleIntroActivity.class.getSimpleName();

    /**
     * Allows 3 to 32 letters, digits, dots or underscores. "john.doe_1" passes and "john-doe"
     * fails. Length is also checked earlier in UsernameTextWatcher so that case gets its own
     * message.
     */
    private static final String USERNAME_PATTERN = "^[a-zA-Z0-9._]{3,32}$";

    private TextView emailErrorView;
    private TextView usernameErrorView;
    private TextView phoneErrorView;
    /**
     * Only showUsernameOK and showEmailOK set these fields' checked state to true, and
     * validateGetStartedBtn reads it. Checked therefore means the value passed the local checks
     * and the server search found no match.
     */
    private IntroCompoundEditText usernameView;
    private IntroCompoundEditText emailView;

    /**
     *
     * Google API client
     *
     */

    private static final int RC_SIGN_IN = 9001;

    private static final String KEY_IS_RESOLVING = "is_resolving";
    private static final String KEY_SHOULD_RESOLVE = "should_resolve";

    /* Client used to interact with Google APIs. */
    private GoogleApiClient mGoogleApiClient;

    // Whether connection failures should be resolved with the user.
    private boolean mShouldResolve = false;

    // Whether a resolution is currently in progress.
    private boolean mIsResolving = false;

    private String fullContactApiKey = "YOUR_FULLCONTACT_API_KEY";

    /**
     * Refreshed from AboutMe at the start of every search, so it holds the key used by the latest
     * search request.
     */
    private String maboutmeApiKey =  null;

    /**
     * Set after the first successful connect, so later reconnects skip the profile prefill and
     * FullContact lookup in updateUI(true).
     */
    private boolean mIsConnected = false;

    private FullContact fullContact;

    private PersonResponse personResponse;

    private PersonRequest personRequest;

    private ProgressController progressController;

    private ImageView profileView;

    private EditText phoneView;

    private Button getStartedBtn;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        // Our setup
        setContentView(R.layout.activity_google_intro);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        ActivityHelper.transparentStatusBar(this, toolbar,
                findViewById(R.id.status_bar));

        // Initialize progress bar
        View progressLayout = findViewById(R.id.progress_layout);
        // The progress overlay stays visible from the connect call below until onConnected or
        // updateUI(false) hides it.
        progressController = new ProgressController(progressLayout);

        // Initialize profile picture
        profileView = (ImageView) findViewById(R.id.intro_get_profile);

        // Get Started Btn
 
        getStartedBtn = (Button) findViewById(R.id.get_started_btn);
        // Clicks are forwarded to onGetStartedClick. The button stays disabled until
        // validateGetStartedBtn finds all fields acceptable.
        getStartedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGetStartedClick(v);
            }
        });

        // Initialize username and and set its text change listener
        usernameView = (IntroCompoundEditText) findViewById(R.id.username);
        usernameView.addTextChangedListener(new UsernameTextWatcher());

        // Initialize email and set its text change listener
        emailView = (IntroCompoundEditText) findViewById(R.id.email);
        emailView.addTextChangedListener(new EmailTextWatcher());

        // Initialize phone and set its text change listener
        phoneView = (EditText) findViewById(R.id.phone);
        phoneView.addTextChangedListener(new PhoneTextWatcher());

        // Initialize warning indicators
        usernameErrorView = (TextView) findViewById(R.id.username_error);
        emailErrorView = (TextView) findViewById(R.id.email_error);
        phoneErrorView = (TextView) findViewById(R.id.phone_error);

        // Now the API calls to FullContact

        // Set read timeout to 3s
        OkHttpClient client = new OkHttpClient();
        // This client is handed to the FullContact builder, so the 3-second read limit bounds how
        // long a person lookup waits for data.
        client.setReadTimeout(3000, TimeUnit.MILLISECONDS);

        fullContact = FullContact.withApiKey(fullContactApiKey)
                                 .httpClient(client)
                                 .build();

        // Build the Google API client and start connecting right away.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(new Scope("profile"))
                .addScope(new Scope("https://www.googleapis.com/auth/plus.login"))
                .build();

        // Allows the first connection failure to be shown to the user for resolution.
        // onActivityResult and the error dialog's cancel handler clear it again.
        mShouldResolve = true;

        progressController.showProgress();
        mGoogleApiClient.connect();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client connected in onCreate is let go with the screen.
        mGoogleApiClient.disconnect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Uploads the bitmap with the stored API key and access token. On success, MainActivity is
     * opened only when the progress animation finishes its current cycle. On error, the spinner is
     * hidden and a dialog explains the failure.
     */
    private void uploadImage(Bitmap bitmap) {

        String apiKey = AboutMe.getInstance(this).getApiKey();
        String accessToken = AboutMe.getInstance(this).getAccessToken();

        UploadRequest request = new UploadRequest(bitmap, apiKey, accessToken,
                new Response.Listener<BaseResponse>() {
                    @Override
                    public void onResponse(BaseResponse baseResponse) {

                        // Navigation waits for the animation callback, so the screen changes at
                        // the end of a progress cycle rather than at an arbitrary frame.
                        progressController.setAnimationCallback(
                                new ProgressController.AnimationCallback() {
                                    @Override
                                    public void onAnimationCycleEnd() {

                                        Intent intent = new Intent(GoogleIntroActivity.this,
                                                MainActivity.class);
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

        // The Volley tag groups this screen's requests, so a request queue can cancel them
        // together by tag.
        request.setTag(this);
        AboutMe.getInstance(this).execute(request);

    }

    /**
     * Searches the server for an account with this username. The listener captures the username
     * argument and compares it with the field's current text when the reply arrives.
     */
    private void searchByUsername(String username) {

        SearchRequest.Target target = new SearchRequest.Target();
        target.username = username;

        maboutmeApiKey = AboutMe.getInstance(this).getApiKey();
        String accessToken = AboutMe.getInstance(this).getAccessToken();

        SearchRequest request = new SearchRequest(target, maboutmeApiKey, accessToken,
                new Response.Listener<SearchResponse>() {
                    @Override
                    public void onResponse(SearchResponse response) {
                        // The reply may arrive after the field was cleared. In that case the marks
                        // are hidden instead of showing a stale result. Any non-empty result means
                        // the username is already in use.
                        // A reply for a name that has since been edited is dropped; the text watcher has
                        // already marked the new name.
                        if (usernameView.length() > 0 && !username.equals(usernameView.getText().toString())) {
                            return;
                        }
                        if (usernameView.length() > 0) {
                            if (response != null && response.getResult() != null &&
                                    response.getResult().size() > 0) {
                                showUsernameWarning(R.string.error_username_taken);
                            } else {
                                showUsernameOK();
                            }
                        } else {
                            hideUsernameMarks();
                        }
                        validateGetStartedBtn();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage() + " SearchByUsername", error);
                // A failed search leaves the username marks and button state as they were and only
                // opens an error dialog.
                processError(error);
            }
        });

        request.setTag(this);
        AboutMe.getInstance(this).execute(request);

    }

    /**
     * Searches the server for an account with this email. A reply with any result marks the email
     * taken, an empty or null result marks it usable, and an emptied field just has its marks
     * cleared.
     */
    private void searchByEmail(String email) {

        SearchRequest.Target target = new SearchRequest.Target();
        target.email = email;

        maboutmeApiKey = AboutMe.getInstance(this).getApiKey();
        String accessToken = AboutMe.getInstance(this).getAccessToken();

        SearchRequest request = new SearchRequest(target, maboutmeApiKey, accessToken,
                new Response.Listener<SearchResponse>() {
                    @Override
                    public void onResponse(SearchResponse response) {
                        if (emailView.length() > 0) {
                            if (response != null && response.getResult() != null &&
                                    response.getResult().size() > 0) {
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
                Log.e(TAG, error.getMessage() + " (searchByEmail)", error);
                processError(error);
            }
        });

        request.setTag(this);
        AboutMe.getInstance(this).execute(request);

    }

    /**
     * The button is enabled only when email and username are both non-empty and checked, and the
     * phone is either empty or well formed. For example, a checked email and username with a phone
     * of "abc" keep it disabled.
     */
    private void validateGetStartedBtn() {

        if (emailView.length() != 0 && emailView.isChecked() &&
                usernameView.length() !=0 && usernameView.isChecked() &&
                isPhoneValid()) {
            getStartedBtn.setEnabled(true);
        }
        else {
            getStartedBtn.setEnabled(false);
        }



    }

    /**
     * The show and hide helpers set the field's right-hand drawable (0 removes it), its checked
     * state and the error text together, so these three never disagree.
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
     * The phone helpers do not touch a checked state, because validateGetStartedBtn recomputes
     * phone validity through isPhoneValid.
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
     * NoConnectionError is a subclass of Volley's NetworkError, so it must be tested first or it
     * would get the generic network message. Any other error type shows its own message text.
     */
    private void processError(VolleyError error) {

        if (error instanceof NoConnectionError) {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title,
                    R.string.connection_error).show(getFragmentManager());
        } else if (error instanceof NetworkError) {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title,
                    R.string.network_error).show(getFragmentManager());

        } else if (error instanceof ServerError) {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title,
                    R.string.server_error).show(getFragmentManager());
        } else {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title,
                    error.getMessage()).show(getFragmentManager());
        }

    }

    /**
     * An empty phone counts as valid, which makes the phone optional. Otherwise the text must
     * match the platform's Patterns.PHONE expression.
     */
    private boolean isPhoneValid() {

        boolean valid;
        if (phoneView.length() == 0) {
            valid = true;
        } else {
            String phone = phoneView.getText().toString();
            valid = Patterns.PHONE.matcher(phone).matches();
        }

        return valid;

    }

    /* Facebook callback */

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // The Facebook session callback only logs open and close transitions and changes no state.
        if (state.isOpened()) {
            Log.d(TAG, "FB: Logged in...");
            Log.d(TAG, "FB: access_token received");
        } else if (state.isClosed()) {
            Log.d(TAG, "FB: Logged out...");
        }
    }

    /**
     * Debounces username searches. The watcher is also the Runnable it posts, so each keystroke
     * cancels the pending search, and only a name left unchanged for DELAY_MILLIS reaches the
     * server. Typing "anna" quickly sends one search, 300 ms after the last letter.
     */
    private class UsernameTextWatcher implements TextWatcher, Runnable {

        private String newUsername;
        private static final int DELAY_MILLIS = 300;

        /**
         * Created while onCreate builds the watcher, so posted runs execute on the UI thread and
         * may touch views.
         */
        private Handler handler = new Handler();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            newUsername = s.toString();
            // Cancels any search posted for an earlier value before this value is judged.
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
                // Only a name that passes every local check is queued for a server search. The
                // marks stay as they were until the search reply arrives.
                handler.postDelayed(this, DELAY_MILLIS);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void run() {

            // newUsername holds the text from the keystroke that posted this run, because any
            // later keystroke removes the pending run first.
            if (newUsername.length() > 0) {
                searchByUsername(newUsername);
            } else {
                hideUsernameMarks();
                validateGetStartedBtn();
            }

        }

    }

    /**
     * Debounces email searches the same way as UsernameTextWatcher, posting itself and cancelling
     * the earlier post on each change.
     */
    private class EmailTextWatcher implements TextWatcher, Runnable {

        private CharSequence newEmail;
        private static final int DELAY_MILLIS = 300;

        private Handler handler = new Handler();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            newEmail = s;
            handler.removeCallbacks(this);

            // A well-formed address is searched after the delay. A malformed non-empty one is
            // marked wrong at once, and an empty field is cleared. Only the two immediate branches
            // refresh the button here.
            if (newEmail.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
                handler.postDelayed(this, DELAY_MILLIS);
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

        @Override
        public void run() {

            // Repeats the format checks before searching, so only a value that matches the email
            // pattern at run time is sent to searchByEmail.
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
     * Phone validation is purely local and updates marks and the button on every change, with no
     * delay or server search.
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

    private void onGetStartedClick(View view) {
        KeyboardUtil.hideKeyboard(view.getContext(), view);

    }

    /**
     * Only the first connect prefills the form through updateUI(true). Every connect hides the
     * spinner.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected:" + connectionHint);

        if (!mIsConnected) {
            updateUI(true);
        }

        progressController.hideProgress();

        mIsConnected = true;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Suspension is only logged. The flags and the form are left unchanged.
        Log.w(TAG, "onConnectionSuspended:" + cause);
    }

    /* 

    Handles failed connection requests. If the ConnectionResult has a resolution,
    startResolutionForResult is called to get the user's approval; if the error
    is not resolvable, showErrorDialog handles it.

    */

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);

        // A resolution is started only when the user should be asked and none is already showing.
        // Every other failure goes to updateUI(false), which hides the spinner.
        if (!mIsResolving && mShouldResolve) {
            if (connectionResult.hasResolution()) {
                try {
                    Log.d(TAG, "about to attempt resolution");
                    // The resolution UI reports back to onActivityResult with RC_SIGN_IN.
                    // mIsResolving is set only after the launch succeeds, so a failed launch
                    // leaves it false.
                    connectionResult.startResolutionForResult(this, RC_SIGN_IN);

                    Log.d(TAG, "Trying to resolve");
                    mIsResolving = true;
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "Could not resolve ConnectionResult.", e);
                    // When the resolution cannot be launched, the client simply reconnects with
                    // the spinner shown. mShouldResolve stays true, so the next failure may try to
                    // resolve again.
                    mIsResolving = false;
                    progressController.showProgress();
                    mGoogleApiClient.connect();
                }
            } else {
                // not resolvable... let's jump into the dialog box
                showErrorDialog(connectionResult);
            }
        } else {
            updateUI(false);
        }


    }

    /* 

    A detailed error dialog is created by the getErrorDialog method in GooglePlayServicesUtil, which
    requires a host Android activity, error code, and request code to track the result. By overriding the
    onCancel callback we can be notified when the user closes the dialog without resolving the error. 
    Clean up and reset the sign-in state.

    */

    private void showErrorDialog(ConnectionResult connectionResult) {
        
        int errorCode = connectionResult.getErrorCode();
        
        if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            GooglePlayServicesUtil.getErrorDialog(
                errorCode, this, RC_SIGN_IN,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mShouldResolve = false;
                            updateUI(false);
                        }
                    }
            ).show();
        } else {
            // Log
            Log.d("showErrorDialog", Integer.toString(errorCode));
            // The toast shows the localized sign-in error text directly followed by the numeric
            // error code.
            String errorString = getString(R.string.error_google_sign_in);
            errorString += Integer.toString(errorCode);
            Toast.makeText(GoogleIntroActivity.this, errorString, Toast.LENGTH_SHORT).show();


            // Unknown error, re-set signin and goto signup
            mShouldResolve = false;
            updateUI(false);

            // Unrecoverable errors fall back to SignUpActivity.
            Intent intent = new Intent(GoogleIntroActivity.this, SignUpActivity.class);
            startActivity(intent);




        }
    }

    /* 

    Handles the result of the user's approval (or denial) requested in onConnectionFailed.
    We just call connect() since there are no actions prior to reconnecting.

    */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("OnActivityResult", "Here");

        if (requestCode == RC_SIGN_IN) {

            // The resolution is over whatever its outcome. Only RESULT_OK leads to a reconnect,
            // and only when the client is neither connecting nor connected, so connect() is never
            // issued twice. A cancelled resolution is handled like a dismissed error dialog.
            mIsResolving = false;

            if (resultCode == RESULT_OK) {
                if(!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    Log.d("onActivityResult", "reconnecting");
                    mGoogleApiClient.connect();
                }
            } else {
                mShouldResolve = false;
                updateUI(false);
            }
        }

    }


    /**
     * Called with true from onConnected on first connect, and with false on every path that gives
     * up sign-in, where it only hides the spinner. The true path reads the current Google person,
     * suggests a username, fills the email, builds a resized photo URL, then runs a FullContact
     * lookup by email. Both the lookup's success and its failure start BasicInformation with the
     * same five extras.
     */
    private void updateUI(boolean isSignedIn) {
        if (isSignedIn) {


            // The width dimension is the size written into the photo URL below.
            int imageSize = getResources().getDimensionPixelSize(R.dimen.fb_profile_pic_w);
            getResources().getDimensionPixelSize(R.dimen.fb_profile_pic_h);
            Log.d("updateUI", "updating, signed in");

            // Kept final so the FullContact failure callback can fall back to the Google display
            // name and location.
            final Person user = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

            String name = user.getDisplayName();
            // The username suggestion runs as its own request, alongside the FullContact lookup
            // started below.
            suggestUsername(name);

            // in addition to suggesting username we need to prepare all the information to be sent to the next activity

            String email = Plus.AccountApi.getAccountName(mGoogleApiClient);

            // Setting the text goes through EmailTextWatcher like typed input, so the account
            // email is format-checked and searched.
            emailView.setText(email);

            // Replace the trailing size parameter of the Google photo URL with our image size
            final String photoURL = user.getImage().getUrl().substring(0,
            user.getImage().getUrl().length() - 2) + Integer.toString(imageSize);


            Log.d("UpdateUI", "Setting photo to Google photo");


            Log.d("UpdateUI", "FullContact init");

            // The lookup key is the Google account email, the same value written into the email
            // field.
            personRequest = fullContact.buildPersonRequest()
                                        .email(email)
                                        .build();

            Log.d("updateUI", "before personResponse");

            fullContact.sendRequest(personRequest, new FCCallback<PersonResponse>() {
                @Override
                public void success(PersonResponse pResponse) {
                    Log.d("FullContact", "response received!");

                    Intent intent = new Intent(GoogleIntroActivity.this, BasicInformation.class);

                    // Names and location come from FullContact here, while the email still comes
                    // from the Google account.
                    intent.putExtra("firstName", pResponse.getContactInfo().getGivenName());
                    intent.putExtra("lastName", pResponse.getContactInfo().getFamilyName());
                    intent.putExtra("email", Plus.AccountApi.getAccountName(mGoogleApiClient));
                    intent.putExtra("location", pResponse.getDemographics().getLocationGeneral());

                    // Prefer the first FullContact photo, otherwise the Google one

                    if (!pResponse.getPhotos().isEmpty()) {
                        String FCPhotoURL = pResponse.getPhotos().get(0).getUrl();
                        intent.putExtra("photoURL", FCPhotoURL);
                    }
                    else {
                        intent.putExtra("photoURL", photoURL);
                    }

                    startActivity(intent);
                }

                public void failure(FullContactException fullContactException) {
                    Log.e("FullContact", fullContactException.toString());

                    Intent intent = new Intent(GoogleIntroActivity.this, BasicInformation.class);

                    // Extract names from the Google display name
                    String name = user.getDisplayName();
                    // Splits at the first space only. "Mary Ann Smith" gives first name "Mary" and
                    // last name "Ann Smith". A name with no space becomes the first name with an
                    // empty last name.
                    int spaceIndex = name.indexOf(" ");
                    String firstName = spaceIndex >= 0 ? name.substring(0, spaceIndex) : name;
                    String lastName = spaceIndex >= 0 ? name.substring(spaceIndex + 1) : "";

                    intent.putExtra("firstName", firstName);
                    intent.putExtra("lastName", lastName);
                    intent.putExtra("email", Plus.AccountApi.getAccountName(mGoogleApiClient));
                    intent.putExtra("location", user.getCurrentLocation());
                    intent.putExtra("photoURL", photoURL);

                    startActivity(intent);
                }
            });
        } else {
            Log.d("updateUI", "updating, not signed in");
            // No profile data is loaded on this path. The spinner is hidden so the user can fill
            // the form by hand.
            progressController.hideProgress();
        }
    }

    /**
     * Splits the display name at its first space, the same way as the FullContact failure path,
     * and asks the server for a username. Unlike the search requests, this one sends only the API
     * key.
     */
    private void suggestUsername(String name) {

        SuggestRequest.Data data = new SuggestRequest.Data();
        int spaceIndex = name.indexOf(" ");
        data.firstName = spaceIndex >= 0 ? name.substring(0, spaceIndex) : name;
        data.lastName = spaceIndex >= 0 ? name.substring(spaceIndex + 1) : "";

        Log.d("name", data.firstName + " " + data.lastName);

        String apiKey = AboutMe.getInstance(this).getApiKey();
        SuggestRequest request = new SuggestRequest(data, apiKey,
                new Response.Listener<SuggestResponse>() {
                    @Override
                    public void onResponse(SuggestResponse response) {
                        if (response != null && response.getUsername() != null) {
                            // The suggestion replaces the username field's text and is searched
                            // right away, so the field gets its taken or OK mark from the server.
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

        request.setTag(this);
        AboutMe.getInstance(this).execute(request);

    }


}
