/*
 * Tests LoginActivity against the API server: a wrong password and then a right one, the hand-off
 * to MainActivity and on to SetUpActivity, and the forgot-password requests for a known and an
 * unknown name.
 */
package me.about.intro.auth;

import static me.about.api.ApiTestSupport.aboutMe;
import static me.about.api.ApiTestSupport.dialogMessage;
import static me.about.api.ApiTestSupport.nextActivity;
import static me.about.api.ApiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.about.api.ApiTestSupport;
import me.about.intro.MainActivity;
import me.about.intro.R;
import me.about.intro.SetUpActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.setUp();
        // A fresh, fully set-up LoginActivity is built after the support reset, so each test types
        // into an empty screen.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void logInOpensMainWhichAsksForSetUpWithoutAPhone() throws Exception {
        String email = ApiTestSupport.unique("jo") + "@mail.example";
        String username = ApiTestSupport.signUp(email, null);
        // The account exists on the server, but clearing user data signs the app out, so the login
        // has to succeed on its own.
        aboutMe().clearUserData();

        type(email, "wrong");
        activity.findViewById(R.id.log_in_btn).performClick();
        // The dialog text comes from the server's reply, so it is polled for rather than read at
        // once.
        waitFor(() -> "The password is not right".equals(dialogMessage(activity)));

        // "secret" is expected to be the password signUp gave the account; the login succeeds only
        // if the two agree.
        type(email, "secret");
        activity.findViewById(R.id.log_in_btn).performClick();
        Intent main = nextActivity(activity);
        // The Intent to Main asks for set-up for this account, which signUp made with no phone.
        assertTrue(main.getBooleanExtra(MainActivity.EXTRA_SHOW_SETUP, false));
        assertEquals(username, aboutMe().getUsername());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Main acts on EXTRA_SHOW_SETUP by starting SetUpActivity right after it is set up.
        assertEquals(SetUpActivity.class.getName(), nextActivity(mainActivity).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordAsksForAResetForTheTypedName() throws Exception {
        String username = ApiTestSupport.signUp(null, null);
        // Only the username field matters for a reset, so the password is left empty.
        type(username, "");
        activity.findViewById(R.id.forgot_password_btn).performClick();
        waitFor(() -> activity.getString(R.string.reset_pass_sent).equals(dialogMessage(activity)));

        type("nobody", "");
        activity.findViewById(R.id.forgot_password_btn).performClick();
        // The unknown-name message is the server's text, including the typed name.
        waitFor(() -> "No account for nobody".equals(dialogMessage(activity)));
    }

    /**
     * Fills both login fields; it is called before each button tap.
     */
    private void type(String username, String password) {
        ((TextView) activity.findViewById(R.id.username)).setText(username);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
    }
}
