/*
 * Checks how ErrorHandler.handleError reacts to each kind of Volley error and to ResponseError.
 * Every failure except an auth failure ends in a dialog, whose message dialogMessage reads back.
 * An AuthFailureError instead signs out, opens AuthActivity and finishes the screen.
 */
package me.about.intro.main;

import static me.about.api.ApiTestSupport.aboutMe;
import static me.about.api.ApiTestSupport.dialogMessage;
import static me.about.api.ApiTestSupport.nextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.about.api.ApiTestSupport;
import me.about.api.ResponseError;
import me.about.intro.AuthActivity;
import me.about.intro.R;
import me.about.intro.SetUpActivity;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {

    private SetUpActivity activity;

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.setUp();
        // A saved token gives the auth-failure test something to see cleared.
        aboutMe().saveAccessToken("token");
        // The activity is built but never created; the handler only needs it to show dialogs on
        // and to start and finish from.
        activity = Robolectric.buildActivity(SetUpActivity.class).get();
    }

    @Test
    public void eachErrorGetsItsDialog() {
        ErrorHandler.handleError(activity, new NoConnectionError());
        assertEquals(activity.getString(R.string.connection_error), dialogMessage(activity));
        ErrorHandler.handleError(activity, new NetworkError());
        assertEquals(activity.getString(R.string.network_error), dialogMessage(activity));
        ErrorHandler.handleError(activity, new ServerError());
        assertEquals(activity.getString(R.string.server_error), dialogMessage(activity));
        // A ResponseError's own text is shown as given, while the three Volley errors map to fixed
        // string resources.
        ErrorHandler.handleError(activity, new ResponseError("The username is taken"));
        assertEquals("The username is taken", dialogMessage(activity));
    }

    @Test
    public void anAuthFailureLogsOut() throws Exception {
        ErrorHandler.handleError(activity, new AuthFailureError("The token is not valid"));
        // An auth failure yields no dialog; AuthActivity is started, the token is dropped and this
        // screen finishes.
        assertEquals(AuthActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        assertNull(aboutMe().getAccessToken());
        assertTrue(activity.isFinishing());
    }
}
