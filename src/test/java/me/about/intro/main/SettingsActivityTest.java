/*
 * Covers SettingsActivity and SetUpActivity, both of which load the account's contact details from
 * the server and save edits back. Every test first makes two accounts and keeps the second one
 * signed in, so the first account's email is one the server reports as taken. serverContact reads
 * the stored contact straight from the server to confirm each save, independent of the screen.
 */
package me.about.intro.main;

import static me.about.api.ApiTestSupport.aboutMe;
import static me.about.api.ApiTestSupport.nextActivity;
import static me.about.api.ApiTestSupport.signUp;
import static me.about.api.ApiTestSupport.unique;
import static me.about.api.ApiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import me.about.api.ApiTestSupport;
import me.about.api.ApiTestSupport.Reply;
import me.about.api.ContactRequest;
import me.about.api.model.ContactResponse;
import me.about.intro.AuthActivity;
import me.about.intro.R;
import me.about.intro.SetUpActivity;

/**
 * Settings and set-up: both show the contacts from the server and save the edited ones.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * username and email belong to the signed-in account; otherEmail belongs to the first account
     * and serves as a taken address.
     */
    private String username;
    private String email;
    private String otherEmail;

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.setUp();
        otherEmail = unique("uma") + "@mail.example";
        signUp(otherEmail, null);
        email = unique("tia") + "@mail.example";
        // The second signUp runs last, so its account is the signed-in one that the screens load
        // and edit.
        username = signUp(email, null);
    }

    @Test
    public void settingsShowTheAccountSaveAnEditedContactAndLogOut() throws Exception {
        // The controller skips visible(), unlike setup(), and stops at resume so the test can
        // pause and resume it mid-load.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class)
                .create().start().postCreate(null).resume();
        SettingsActivity activity = controller.get();
        // A touch before the contacts came saves nothing; left and come back to, they load again.
        long now = SystemClock.uptimeMillis();
        // A touch on the root at (5, 600) is what triggers a save; here it comes before the
        // contacts load.
        activity.findViewById(R.id.root).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 600, 0));
        controller.pause().resume();
        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.display_name)).getText().toString());
        assertEquals("about.me/" + username, ((TextView) activity.findViewById(R.id.profile_link)).getText().toString());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        EditText emailView = activity.findViewById(R.id.email);
        // The email field is filled only once the server's contact reply arrives, so it is polled.
        waitFor(() -> emailView.getText().toString().equals(email));

        assertEquals(email, serverContact().getEmail());
        ((EditText) activity.findViewById(R.id.phone)).setText("555 0130");
        // The same root touch now saves the edited phone, which must reach both the local store
        // and the server.
        activity.findViewById(R.id.root).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 600, 0));
        waitFor(() -> "555 0130".equals(aboutMe().getPhone()));
        assertEquals("555 0130", serverContact().getPhone());

        emailView.setText(otherEmail);
        activity.findViewById(R.id.root).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 600, 0));
        // A rejected email shows up only as a log line under SettingsActivity.TAG, so the test
        // searches ShadowLog and then checks the server kept the old address.
        waitFor(() -> ShadowLog.getLogsForTag(SettingsActivity.TAG).stream()
                .anyMatch(log -> ("The email " + otherEmail + " is taken").equals(log.msg)));
        assertEquals(email, serverContact().getEmail());

        activity.findViewById(R.id.terms).performClick();
        assertEquals(Intent.ACTION_VIEW, nextActivity(activity).getAction());
        activity.findViewById(R.id.logout).performClick();
        assertEquals(AuthActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        assertNull(aboutMe().getAccessToken());
    }

    @Test
    public void setUpShowsTheContactsAndContinueSavesBothWhileBackSkips() throws Exception {
        // A back press on set-up finishes it with no save, which is the skip path.
        SetUpActivity skipped = Robolectric.buildActivity(SetUpActivity.class).setup().get();
        skipped.onBackPressed();
        assertTrue(skipped.isFinishing());

        // Left while prefilling, and again while saving: the prefill comes, and Continue is back.
        ActivityController<SetUpActivity> controller = Robolectric.buildActivity(SetUpActivity.class)
                .create().start().postCreate(null).resume().pause().resume();
        SetUpActivity activity = controller.get();
        EditText emailView = activity.findViewById(R.id.email);
        waitFor(() -> emailView.getText().toString().equals(email));
        ((EditText) activity.findViewById(R.id.phone)).setText("555 0131");
        Button continueBtn = activity.findViewById(R.id.continue_btn);
        continueBtn.performClick();
        // Leaving during the save must restore the Continue label and hide the progress bar, so
        // the second tap can save again.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.continue_), continueBtn.getText().toString());
        assertEquals(View.GONE, activity.findViewById(android.R.id.progress).getVisibility());
        continueBtn.performClick();
        // The screen finishes only after the save succeeds, which is why the server checks follow
        // the wait.
        waitFor(activity::isFinishing);
        assertEquals("555 0131", serverContact().getPhone());
        assertEquals(email, serverContact().getEmail());
    }

    /**
     * Reads the signed-in account's contact straight from the server; the Reply serves as both
     * listeners, so await returns on success or failure.
     */
    private ContactResponse serverContact() throws InterruptedException {
        Reply<ContactResponse> reply = new Reply<>();
        ContactRequest request = new ContactRequest(username, aboutMe().getApiKey(), aboutMe().getAccessToken(), reply, reply);
        aboutMe().execute(request);
        return reply.await().response;
    }
}
