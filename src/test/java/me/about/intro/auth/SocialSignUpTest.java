/*
 * Drives sign-up through FacebookIntroActivity, GoogleIntroActivity and TwitterIntroActivity. Each
 * account detail the social step would return comes from a stub.* system property set per test.
 * start taps the chosen button on SignUpActivity and hands its Intent to the intro activity.
 * getStarted then waits for the username and email checks and the picture, finishes sign-up, and
 * checks the stored account and the uploaded background on the server. The names of every property
 * set are recorded so tearDown can clear them.
 */
package me.about.intro.auth;

import static me.about.api.ApiTestSupport.aboutMe;
import static me.about.api.ApiTestSupport.nextActivity;
import static me.about.api.ApiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.about.api.ApiTestSupport;
import me.about.api.ApiTestSupport.Reply;
import me.about.api.ViewRequest;
import me.about.api.model.ViewResponse;
import me.about.intro.MainActivity;
import me.about.intro.R;
import me.about.intro.onboarding.BasicInformation;
import me.about.intro.ui.IntroCompoundEditText;

/**
 * Sign-up through the Facebook, Google and Twitter stand-ins, with the account each run sets.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignUpTest {

    /**
     * A file: URI to an image in the resources, given as the social profile picture so the upload
     * has real image bytes.
     */
    private static final String PICTURE = new File("src/main/res/drawable/progress_circle.png").toURI().toString();

    /**
     * Records each property set through set(), so tearDown can clear exactly those and no stub
     * value leaks into the next test.
     */
    private final List<String> settings = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.setUp();
        set("stub.fullcontact.data", new File("src/test/resources/people.json").getAbsolutePath());
    }

    @After
    public void tearDown() {
        for (String name : settings) {
            System.clearProperty(name);
        }
    }

    @Test
    public void facebookSignUpCreatesTheAccountAndUploadsThePicture() throws Exception {
        String email = ApiTestSupport.unique("kai") + "@mail.example";
        set("stub.facebook.id", ApiTestSupport.unique("10"));
        set("stub.facebook.token", "fb-token");
        set("stub.facebook.first_name", "Kai");
        set("stub.facebook.last_name", "Berg");
        set("stub.facebook.email", email);
        set("stub.facebook.picture", PICTURE);

        FacebookIntroActivity activity = Robolectric.buildActivity(FacebookIntroActivity.class,
                start(R.id.sign_up_facebook_btn)).setup().get();
        getStarted(activity, email);
    }

    @Test
    public void googleSignUpOpensBasicInformationWithThePersonFoundOrTheGoogleProfile() throws Exception {
        set("stub.google.name", "Kim Lowe");
        set("stub.google.email", "kim.found@mail.example");
        set("stub.google.picture", "https://photos.example/kim.jpg?sz=50");
        GoogleIntroActivity activity = Robolectric.buildActivity(GoogleIntroActivity.class,
                start(R.id.sign_up_google_btn)).setup().get();
        // With an email found in the person data, the Google screen opens the next screen at once,
        // filled from that data rather than from the Google name.
        Intent found = nextActivity(activity);
        assertEquals("Kimberly", found.getStringExtra("firstName"));
        assertEquals("Oslo, Norway", found.getStringExtra("location"));
        assertEquals("file:///people/kim.png", found.getStringExtra("photoURL"));
        awaitChecks(activity);

        set("stub.google.email", ApiTestSupport.unique("kim") + "@mail.example");
        set("stub.google.location", "Bergen");
        Intent profile = nextActivity(Robolectric.buildActivity(GoogleIntroActivity.class).setup().get());
        assertEquals(BasicInformation.class.getName(), profile.getComponent().getClassName());
        assertEquals("Lowe", profile.getStringExtra("lastName"));
        assertEquals("Bergen", profile.getStringExtra("location"));
        // Only the part before "sz=" is compared, so the size value may differ from the 50 that
        // was set.
        assertTrue(profile.getStringExtra("photoURL").startsWith("https://photos.example/kim.jpg?sz="));
    }

    @Test
    public void twitterSignUpCreatesTheAccountWithTheTwitterToken() throws Exception {
        String email = ApiTestSupport.unique("len") + "@mail.example";
        // The token is built from the id, as "<id>-secrettoken", so token and id stay consistent
        // for each unique id.
        String id = ApiTestSupport.unique("77");
        set("stub.twitter.id", id);
        set("stub.twitter.screen_name", "lenfound");
        set("stub.twitter.name", "Len");
        set("stub.twitter.email", email);
        set("stub.twitter.picture", PICTURE);
        set("stub.twitter.token", id + "-secrettoken");
        set("stub.twitter.secret", "s");

        TwitterIntroActivity activity = Robolectric.buildActivity(TwitterIntroActivity.class,
                start(R.id.sign_up_twitter_btn)).setup().get();
        Intent basic = nextActivity(activity);
        // The first name again comes from the person data, while the email is the one Twitter
        // supplied.
        assertEquals("Kimberly", basic.getStringExtra("firstName"));
        assertEquals(email, basic.getStringExtra("email"));
        getStarted(activity, email);
    }

    /**
     * Records the name before setting it, so tearDown clears it even if the test fails later.
     */
    private void set(String name, String value) {
        settings.add(name);
        System.setProperty(name, value);
    }

    /** Taps a sign-up button and returns the intent of the screen it opens. */
    private static Intent start(int button) throws InterruptedException {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp.findViewById(button).performClick();
        return nextActivity(signUp);
    }

    /** Waits until the username and email are filled and found free, and returns the username. */
    private static String awaitChecks(android.app.Activity activity) throws InterruptedException {
        IntroCompoundEditText username = activity.findViewById(R.id.username);
        IntroCompoundEditText email = activity.findViewById(R.id.email);
        waitFor(() -> username.isChecked() && email.isChecked());
        return username.getText().toString();
    }

    /**
     * Taps Get started once the checks pass and the picture shows, and checks the account made,
     * its email and picture.
     */
    private static void getStarted(android.app.Activity activity, String email) throws InterruptedException {
        String username = awaitChecks(activity);
        ImageView picture = activity.findViewById(R.id.user_pic);
        // Only a BitmapDrawable counts as the loaded picture, so any other drawable shown before
        // the image arrives does not pass.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
        activity.findViewById(R.id.get_started_btn).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        assertEquals(username, aboutMe().getUsername());
        assertEquals(email, aboutMe().getEmail());
        assertUploaded(username);
    }

    private static void assertUploaded(String username) throws InterruptedException {
        Reply<ViewResponse> view = new Reply<>();
        aboutMe().execute(new ViewRequest(username, aboutMe().getApiKey(), view, view));
        // A background ending in default.png means no picture was uploaded, so the assertion
        // requires one.
        assertFalse(view.await().response.getMobileBackground().endsWith("default.png"));
    }
}
