/*
 * Robolectric tests of the main screen and the send-intro flow, run against the ApiServer through
 * ApiTestSupport. They check how MainActivity loads the user's contacts and picture, and how the
 * typed contact picks the intro type passed to SendIntroActivity. They follow SendIntroActivity
 * handing the intro to IntroService, which sends it with the last known location and broadcasts
 * success. They also check how MainActivity handles the error and logout results. Each signUp
 * replaces the stored user, so the screens act as the last account made.
 */
package me.about.intro;

import static me.about.api.ApiTestSupport.aboutMe;
import static me.about.api.ApiTestSupport.dialogMessage;
import static me.about.api.ApiTestSupport.nextActivity;
import static me.about.api.ApiTestSupport.signUp;
import static me.about.api.ApiTestSupport.unique;
import static me.about.api.ApiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.about.api.ApiTestSupport;
import me.about.api.IntroductionRequest;
import me.about.intro.main.IntroService;
import me.about.intro.main.MySharesActivity;
import me.about.intro.main.SendIntroActivity;
import me.about.intro.main.SettingsActivity;
import me.about.intro.main.SharedWithMeActivity;
import me.about.intro.ui.ContactButton;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.setUp();
    }

    @Test
    public void mainShowsTheContactsAndPictureAndItsMenuOpensTheLists() throws Exception {
        signUp(null, null);
        MainActivity bare = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With neither email nor phone given at signUp, the email toggle stays hidden once loading
        // has ended.
        waitFor(() -> bare.findViewById(R.id.progress_container).getVisibility() == View.GONE);
        assertEquals(View.GONE, bare.findViewById(R.id.email_toggle).getVisibility());

        // A second account, with email and phone, replaces the stored user, and the next screen
        // must show both.
        signUp(unique("mo") + "@mail.example", "555 0104");
        // Left while loading and come back to: the loads are issued again.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null)
                .resume().pause().resume().get();
        ContactButton phone = activity.findViewById(R.id.phone_toggle);
        // The number comes from the server, so the test waits for the text as well as for
        // visibility.
        waitFor(() -> phone.getVisibility() == View.VISIBLE && "555 0104".equals(phone.getTrimmedTextString()));
        waitFor(() -> ((ImageView) activity.findViewById(R.id.profile_pic)).getDrawable() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email_toggle).getVisibility());

        // Screens and menu items are paired by index: each item must start the activity at the
        // same position.
        Class<?>[] screens = {MySharesActivity.class, SharedWithMeActivity.class, SettingsActivity.class};
        int[] items = {R.id.action_my_shares, R.id.action_shared_with_me, R.id.action_settings};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), nextActivity(activity).getComponent().getClassName());
        }
    }

    @Test
    public void theTypedContactDecidesTheKindOfIntroAndAnEmptyOneSendsNothing() throws Exception {
        String them = signUp(unique("ned") + "@mail.example", null);
        String theirEmail = aboutMe().getEmailAddress();
        signUp(null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.send_intro_btn).performClick();
        // With the contact field empty, the button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        String[] typed = {them, theirEmail, "nobody@mail.example", "555 0105", unique("nosuchuser")};
        // Expected types, paired by index: a known username or email gives 1, an unknown email 2,
        // a phone number 3, and an unknown username 0, which means no screen opens.
        int[] types = {1, 1, 2, 3, 0};
        for (int i = 0; i < typed.length; i++) {
            ((EditText) activity.findViewById(R.id.their_contact)).setText(typed[i]);
            activity.findViewById(R.id.send_intro_btn).performClick();
            if (types[i] == 0) {
                // For type 0 the lookup goes to the server, so the test waits for the progress
                // view to hide before checking that nothing started.
                waitFor(() -> activity.findViewById(android.R.id.progress).getVisibility() == View.GONE);
                assertNull(shadowOf(activity).getNextStartedActivity());
            } else {
                Intent intent = nextActivity(activity);
                assertEquals(typed[i], types[i], intent.getIntExtra("type", 0));
            }
        }
    }

    @Test
    public void aConfirmedIntroIsSentWithTheLocationAndReachesTheOtherPerson() throws Exception {
        String them = signUp(null, null);
        String theirToken = aboutMe().getAccessToken();
        String me = signUp(unique("ola") + "@mail.example", "555 0106");
        Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
        fix.setLatitude(59.9);
        fix.setLongitude(10.7);
        LocationManager locations = (LocationManager) ApiTestSupport.context().getSystemService(Context.LOCATION_SERVICE);
        // The service sends this passive last known location; 59.9 turns up later as lat in their
        // list.
        shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContactButton phone = main.findViewById(R.id.phone_toggle);
        // The test waits for the loaded phone, because the send intent must carry it as
        // phone_share.
        waitFor(() -> phone.getVisibility() == View.VISIBLE);
        ((EditText) main.findViewById(R.id.their_contact)).setText(them);
        main.findViewById(R.id.send_intro_btn).performClick();
        Intent send = nextActivity(main);
        assertEquals("555 0106", send.getStringExtra("phone_share"));

        // Turned while confirming: the re-created screen still knows whom and what to send.
        SendIntroActivity activity = Robolectric.buildActivity(SendIntroActivity.class, send).setup().recreate().get();
        // Ann Lee is the display name of them, still shown after recreate, which works from the
        // intent alone.
        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.display_name)).getText().toString());
        activity.findViewById(R.id.confirm_btn).performClick();
        // Confirming starts IntroService. Robolectric only records started services, so the test
        // runs the service itself from the captured intent.
        Intent service = sendIntroService(activity);
        boolean[] sent = new boolean[1];
        // The receiver is registered before the service runs, so the success broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent[0] = true;
            }
        }, IntroService.FILTER_SUCCESS);
        Robolectric.buildService(IntroService.class, service).create().startCommand(0, 1);
        waitFor(() -> sent[0] && activity.isFinishing());
        // Success needs both the broadcast and the activity finishing with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Their list is read with their token over a plain HTTP GET, bypassing AboutMe, which now
        // holds me.
        String url = IntroductionRequest.url(them, aboutMe().getApiKey(), theirToken);
        try (InputStream in = new URL(url).openStream()) {
            String theirs = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(theirs, theirs.contains("\"" + me + "\":{\"metadata\""));
            assertTrue(theirs, theirs.contains("\"phone\":\"555 0106\""));
            assertTrue(theirs, theirs.contains("\"lat\":\"59.9\""));
        }
    }

    @Test
    public void aFailedSendShowsTheDialogAndAnAuthFailureLogsOut() throws Exception {
        signUp(null, null);
        // Type 1 with a username that no account has, so the send fails.
        Intent send = new Intent(ApiTestSupport.context(), SendIntroActivity.class)
                .putExtra("type", 1).putExtra("username", unique("gone"));
        SendIntroActivity activity = Robolectric.buildActivity(SendIntroActivity.class, send).setup().get();
        activity.findViewById(R.id.confirm_btn).performClick();
        Robolectric.buildService(IntroService.class, sendIntroService(activity)).create().startCommand(0, 1);
        waitFor(() -> shadowOf(activity).getResultCode() == SendIntroActivity.RESULT_ERROR);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request code comes from a real send, so the result is matched as if
        // SendIntroActivity had returned it.
        shadowOf(main).receiveResult(sendTo(main, "555 0107"), SendIntroActivity.RESULT_ERROR, null);
        assertEquals(main.getString(R.string.failed_send_intro), dialogMessage(main));

        // RESULT_LOGOUT clears the token, opens AuthActivity and finishes the main screen.
        shadowOf(main).receiveResult(sendTo(main, "555 0107"), SendIntroActivity.RESULT_LOGOUT, null);
        assertEquals(AuthActivity.class.getName(), nextActivity(main).getComponent().getClassName());
        assertNull(aboutMe().getAccessToken());
        assertTrue(main.isFinishing());
    }

    /** Types a phone number on the main screen and sends it; returns the intent of SendIntroActivity. */
    private static Intent sendTo(MainActivity main, String phone) throws InterruptedException {
        ((EditText) main.findViewById(R.id.their_contact)).setText(phone);
        main.findViewById(R.id.send_intro_btn).performClick();
        return nextActivity(main);
    }

    /** The intent that hands the intro to IntroService (MainActivity starts the service plainly too). */
    private static Intent sendIntroService(Activity activity) {
        Intent intent;
        do {
            // Each call takes one started service off the list, in order, until the one with
            // ACTION_SEND_INTRO comes up.
            intent = shadowOf(activity).getNextStartedService();
        } while (!IntroService.ACTION_SEND_INTRO.equals(intent.getAction()));
        return intent;
    }
}
