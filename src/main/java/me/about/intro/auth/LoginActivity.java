/*
 * Sign-in screen. Both buttons hide the keyboard and check the typed fields; when these are
 * filled, they show progress and run a chain of calls on the AboutMe client. registerIfNeeded
 * always runs first, and the login call or the reset request starts only inside its success
 * callback. The activity goes to each AboutMe call and is also the reset request's tag, and
 * onPause cancels all requests by that activity. Each path ends by hiding progress and then
 * opening MainActivity, showing a confirmation, or showing an error dialog built by processError.
 */
package me.about.intro.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import me.about.api.AboutMe;
import me.about.api.ResetPassRequest;
import me.about.api.model.BaseResponse;
import me.about.api.model.LoginResponse;
import me.about.api.model.RegResponse;
import me.about.intro.FinishActivity;
import me.about.intro.IntroApplication;
import me.about.intro.IntroDialogFragment;
import me.about.intro.MainActivity;
import me.about.intro.ProgressController;
import me.about.intro.R;
import me.about.intro.util.GA;
import me.about.intro.util.KeyboardUtil;

/**
 * Logs in with a username or email and a password, and asks for a password reset.
 */
public class LoginActivity extends FinishActivity {

    private ProgressController progressController;
    private TextView usernameView;
    private TextView passView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This enter pair slides the screen in from the right; onBackPressed plays the mirrored
        // pair on the way out.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.activity_login);

        // This controller wraps the progress container. showProgress and hideProgress pair up
        // around every request below.
        progressController = new ProgressController(findViewById(R.id.progress_container));
        usernameView = (TextView) findViewById(R.id.username);
        passView = (TextView) findViewById(R.id.password);

        findViewById(R.id.log_in_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtil.hideKeyboard(view.getContext(), view);
                // The username is trimmed but the password is not. So " alice " is sent as
                // "alice", and a password of only spaces passes the empty check.
                String username = usernameView.getText().toString().trim();
                String password = passView.getText().toString();
                // If either field is empty, a dialog explains and no request is made.
                if (username.length() == 0 || password.length() == 0) {
                    IntroDialogFragment.newInstance(R.string.log_in_failed_title, R.string.error_login_validation)
                      .show(getFragmentManager());
                } else {
                    logIn(username, password);
                }
            }
        });

        findViewById(R.id.forgot_password_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtil.hideKeyboard(view.getContext(), view);
                // Only the username is needed for a reset; the password field is ignored here.
                String username = usernameView.getText().toString().trim();
                // With an empty username, the dialog tells how to reset instead of sending a
                // request.
                if (username.length() == 0) {
                    IntroDialogFragment.newInstance(R.string.forgot_password, R.string.reset_pass_tip)
                      .show(getFragmentManager());
                } else {
                    resetPassword(username);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is sent on every resume, so coming back to this screen from another one counts as a
        // new Login view.
        Tracker t = ((IntroApplication) getApplication()).getTracker();
        t.setScreenName("Login");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This is called after super so that these animations replace the default exit pair.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled request calls neither listener, so the progress is hidden here.
        AboutMe.getInstance(this).cancelAll(this);
        progressController.hideProgress();
    }

    private void logIn(final String username, final String password) {
        // Progress shows at once, and every callback below hides it again, on success or on error.
        progressController.showProgress();
        final AboutMe aboutMe = AboutMe.getInstance(this);
        // Login waits for this callback. If registration fails, the error goes straight to
        // processError and login is never tried.
        aboutMe.registerIfNeeded("android_phone", "YOUR_CLIENT_SECRET", new AboutMe.Callback<RegResponse>() {
            @Override
            public void onResponse(RegResponse response) {
                aboutMe.login(username, password, new AboutMe.Callback<LoginResponse>() {
                    @Override
                    public void onResponse(LoginResponse response) {
                        // On success, progress is hidden and the login event is logged before
                        // MainActivity opens with its setup flag.
                        progressController.hideProgress();
                        Tracker t = ((IntroApplication) getApplication()).getTracker();
                        t.send(new HitBuilders.EventBuilder().setCategory(GA.Event.ACCOUNT).setAction(GA.Event.Account.LOGIN)
                                .setLabel(GA.Event.Account.Login.ABOUT_ME).build());

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra(MainActivity.EXTRA_SHOW_SETUP, true);
                        startActivity(intent);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressController.hideProgress();
                        processError(error);
                    }
                }, LoginActivity.this);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                progressController.hideProgress();
                processError(error);
            }
        }, this);
    }

    private void resetPassword(final String username) {
        progressController.showProgress();
        final AboutMe aboutMe = AboutMe.getInstance(this);
        // The order is the same as in logIn: registration comes first, and the reset request is
        // built only in its success callback.
        aboutMe.registerIfNeeded("android_phone", "YOUR_CLIENT_SECRET", new AboutMe.Callback<RegResponse>() {
            @Override
            public void onResponse(RegResponse response) {
                // The API key is read after registration has answered. The last argument, this, is
                // the registration callback, so a failed reset reaches its onErrorResponse below
                // and is shown through processError.
                ResetPassRequest request = new ResetPassRequest(username, aboutMe.getApiKey(),
                  new Response.Listener<BaseResponse>() {
                      @Override
                      public void onResponse(BaseResponse response) {
                          progressController.hideProgress();
                          IntroDialogFragment.newInstance(R.string.forgot_password, R.string.reset_pass_sent)
                            .show(getFragmentManager());
                      }
                  }, this);
                // The tag must be LoginActivity.this so that cancelAll in onPause drops this
                // request. Plain this here would name the callback.
                request.setTag(LoginActivity.this);
                aboutMe.execute(request);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                progressController.hideProgress();
                processError(error);
            }
        }, this);

        // This is sent right after the registration call is made, before any reply. So it counts
        // taps on the reset button, not successful resets.
        Tracker t = ((IntroApplication) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory(GA.Event.ACCOUNT).setAction(GA.Event.Account.FORGOT_PASSWORD).build());
    }

    /**
     * As in SignUpActivity: NoConnectionError before its superclass NetworkError; any other error
     * shows the server's message.
     */
    private void processError(VolleyError error) {
        // Only the three network and server cases get a resource id. Every other error returns
        // early with its own text.
        int messageResId;
        if (error instanceof NoConnectionError) {
            messageResId = R.string.connection_error;
        } else if (error instanceof NetworkError) {
            messageResId = R.string.network_error;
        } else if (error instanceof ServerError) {
            // A reply from the server that has an error status.
            messageResId = R.string.server_error;
        } else {
            // There is no resource id here, so the String overload of newInstance is used and the
            // method returns before the shared dialog call below.
            IntroDialogFragment.newInstance(R.string.log_in_failed_title, error.getMessage())
              .show(getFragmentManager());
            return;
        }
        IntroDialogFragment.newInstance(R.string.log_in_failed_title, messageResId).show(getFragmentManager());
    }
}
