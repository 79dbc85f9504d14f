/*
 * Runs the sign-up screen. Each button hides the keyboard, shows the shared progress overlay and
 * starts registration with a callback that hides the overlay again before going on. The Facebook,
 * Google and Twitter paths then open their own intro screen. The email path checks both fields
 * before registering, and after registering it searches the server for the email, so an address
 * that is already taken stops sign-up with a dialog. Every failure becomes a dialog through
 * processError, and onPause cancels tagged requests and hides the overlay.
 */
package me.about.intro.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.facebook.AppEventsLogger;
import com.facebook.Session;

import me.about.api.AboutMe;
import me.about.api.SearchRequest;
import me.about.api.model.RegResponse;
import me.about.api.model.SearchResponse;
import me.about.intro.FinishActivity;
import me.about.intro.IntroDialogFragment;
import me.about.intro.ProgressController;
import me.about.intro.R;
import me.about.intro.ui.SpannableUtil;
import me.about.intro.util.ActivityHelper;
import me.about.intro.util.KeyboardUtil;

/**
 * Sign-up screen with an email/password path and Facebook, Google and Twitter paths. All paths call
 * registerIfNeeded first and continue only from its success callback.
 */
public class SignUpActivity extends FinishActivity {

    private static final String TAG = SignUpActivity.class.getSimpleName();

    /**
     * Created in onCreate before any click listener can fire, and also read by the separate Google
     * and Twitter callbacks through getProgressController, so it must be set before any button is
     * usable.
     */
    private ProgressController progressController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides in from the right; onBackPressed uses the reverse pair, so the screen leaves the
        // way it came.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.activity_signup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActivityHelper.transparentStatusBar(this, toolbar, findViewById(R.id.content));

        View progressLayout = findViewById(R.id.progress_container);
        progressController = new ProgressController(progressLayout);

        findViewById(R.id.sign_up_facebook_btn)
          .setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  KeyboardUtil.hideKeyboard(view.getContext(), view);

                  signUpFacebook();
              }
          });

        // Google and Twitter share one click handler and differ only in the callback they hand to
        // registerIfNeeded; each callback keeps a reference to this activity to reach the progress
        // overlay and the error dialog.
        findViewById(R.id.sign_up_google_btn).setOnClickListener(new SocialSignUp(new GoogleSignUpCallback(this)));
        findViewById(R.id.sign_up_twitter_btn).setOnClickListener(new SocialSignUp(new TwitterSignUpCallback(this)));

        final TextView emailView = (TextView) findViewById(R.id.email);
        final TextView passView = (TextView) findViewById(R.id.password);
        findViewById(R.id.sign_up_btn)
          .setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  KeyboardUtil.hideKeyboard(view.getContext(), view);

                  // The fields are read at click time, so the current text is used, not what was
                  // shown in onCreate.
                  String username = emailView.getText().toString();
                  String password = passView.getText().toString();
                  // When validation fails, isValid has already shown its own dialog, so nothing
                  // else happens and no progress is shown.
                  if (isValid(username, password))
                      signUp(username, password);
              }
          });

        // Any active Facebook SDK session is closed, and its cached token cleared, every time this
        // screen is created.
        Session session = Session.getActiveSession();
        if (session != null)
            session.closeAndClearTokenInformation();

        if (getSupportActionBar() != null) {
            CharSequence title = SpannableUtil.proximaFromRes(SignUpActivity.this, R.string.sign_up);
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar's up arrow is routed to onBackPressed, so it gets the same slide-out
        // transition as the system back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs 'app activate' App Event.
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);

        // Drops pending requests tagged with this activity, so their listeners do not run against
        // a paused screen. Neither listener will hide the progress, so it is hidden here and the
        // user can sign up again.
        AboutMe.getInstance(this).cancelAll(this);
        progressController.hideProgress();
    }

    /**
     * Checks the email first and the password second, and only the first failing field gets a
     * dialog: an empty email with an empty password shows only the email error. The password only
     * has to be non-empty; there is no length or content rule here.
     */
    private boolean isValid(String username, String password) {
        boolean valid = username != null && username.length() != 0 && Patterns.EMAIL_ADDRESS.matcher(username).matches();
        if (valid) {
            valid = password != null && password.length() != 0;
            if (!valid)
                IntroDialogFragment.newInstance(R.string.sign_up_failed_title, R.string.error_password_validation)
                  .show(getFragmentManager());
        } else {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title, R.string.error_email_validation)
              .show(getFragmentManager());
        }
        return valid;
    }

    /**
     * No Facebook login happens here. The overlay stays up until registration answers, and success
     * opens FacebookIntroActivity.
     */
    private void signUpFacebook() {
        progressController.showProgress();

        registerIfNeeded(new AboutMe.Callback<RegResponse>() {
            @Override
            public void onResponse(RegResponse response) {
                progressController.hideProgress();

                Intent intent = new Intent(SignUpActivity.this, FacebookIntroActivity.class);
                startActivity(intent);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                progressController.hideProgress();

                processError(error);
            }
        });
    }

    /**
     * Chains two requests, registration and then a search by email. The overlay is shown once here
     * and hidden only when the search ends or when either step fails, so it covers both steps.
     */
    private void signUp(final String email, final String password) {
        progressController.showProgress();

        registerIfNeeded(new AboutMe.Callback<RegResponse>() {
            @Override
            public void onResponse(RegResponse response) {
                SearchRequest.Target target = new SearchRequest.Target();
                target.email = email;

                // The API key and access token are read inside the registration callback, after
                // registration has finished, not at click time.
                String apiKey = AboutMe.getInstance(SignUpActivity.this).getApiKey();
                String accessToken = AboutMe.getInstance(SignUpActivity.this).getAccessToken();
                SearchRequest request = new SearchRequest(target, apiKey, accessToken, new Response.Listener<SearchResponse>() {
                      @Override
                      public void onResponse(SearchResponse response) {
                          progressController.hideProgress();

                          // A non-empty result list means the email is already in use. A null
                          // response, a null list or an empty list counts as free and moves on to
                          // CreateIntroActivity.
                          if (response != null && response.getResult() != null && response.getResult().size() > 0) {
                              IntroDialogFragment.newInstance(R.string.sign_up_failed_title, R.string.error_email_taken_server)
                                .show(getFragmentManager());
                          } else {
                              Intent intent = new Intent(SignUpActivity.this, CreateIntroActivity.class);
                              // The email and password travel to the next screen as intent extras;
                              // nothing is stored here.
                              intent.putExtra(CreateIntroActivity.EXTRA_EMAIL, email);
                              intent.putExtra(CreateIntroActivity.EXTRA_PASSWORD, password);
                              startActivity(intent);
                          }
                      }
                  },
                  new Response.ErrorListener() {
                      @Override
                      public void onErrorResponse(VolleyError error) {
                          progressController.hideProgress();

                          processError(error);
                      }
                  });
                // Tagging with the activity lets onPause's cancelAll drop this search as well, so
                // its listeners do not run after pause.
                request.setTag(SignUpActivity.this);
                AboutMe.getInstance(SignUpActivity.this).execute(request);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                progressController.hideProgress();

                processError(error);
            }
        });
    }

    /**
     * The Google and Twitter buttons: registers if needed, then the callback opens that path's
     * screen.
     */
    private class SocialSignUp implements View.OnClickListener {
        /**
         * One callback instance is reused for every click on the same button.
         */
        private final AboutMe.Callback<RegResponse> callback;

        SocialSignUp(AboutMe.Callback<RegResponse> callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(View view) {
            KeyboardUtil.hideKeyboard(view.getContext(), view);
            // The overlay is shown here and hidden only by the callback, on either success or
            // error.
            progressController.showProgress();
            registerIfNeeded(callback);
        }
    }

    private void registerIfNeeded(AboutMe.Callback<RegResponse> callback) {
        AboutMe instance = AboutMe.getInstance(this);
        instance.registerIfNeeded("android_phone", "YOUR_CLIENT_SECRET", callback, this);
    }

    /**
     * NoConnectionError is checked before NetworkError because Volley makes it a subclass of
     * NetworkError; reversing the two would never show the connection message. Any other error
     * type shows its own message text as the dialog body.
     */
    private void processError(VolleyError error) {
        if (error instanceof NoConnectionError) {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title, R.string.connection_error)
              .show(getFragmentManager());
        } else if (error instanceof NetworkError) {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title, R.string.network_error)
              .show(getFragmentManager());
        } else if (error instanceof ServerError) {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title, R.string.server_error)
              .show(getFragmentManager());
        } else {
            IntroDialogFragment.newInstance(R.string.sign_up_failed_title, error.getMessage())
              .show(getFragmentManager());
        }
    }

    // Package-level access for the sign-up callbacks declared in separate classes.
    static ProgressController getProgressController(SignUpActivity activity) {
        return activity.progressController;
    }

    static void processError(SignUpActivity activity, VolleyError error) {
        activity.processError(error);
    }

}
