/*
 * Opens ProfileActivity with name, bio, empty header, page URL and phone extras. It then checks
 * the card's text, the popup menu entries and the buttons that open the page or close the screen.
 * A second test closes it with a synthetic upward fling on the picture.
 */
package me.about.intro.main;

import static me.about.api.ApiTestSupport.nextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import me.about.api.ApiTestSupport;
import me.about.intro.R;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private ProfileActivity activity;

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.setUp();
        // The header extra is empty and no email extra is given; the test expects the header view
        // hidden and the send-email menu entry invisible.
        Intent intent = new Intent(ApiTestSupport.context(), ProfileActivity.class)
                .putExtra("name", "Sam Roe").putExtra("bio", "Builds boats").putExtra("header", "")
                .putExtra("profileUrl", "https://profiles.example/sam").putExtra("phone", "555 0120");
        activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    @Test
    public void theCardShowsTheProfileAndItsMenuAndButtonsOpenThePage() throws Exception {
        assertEquals("Sam Roe", ((TextView) activity.findViewById(R.id.graphic_name)).getText().toString());
        assertEquals("Builds boats", ((TextView) activity.findViewById(R.id.bio)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.header).getVisibility());

        activity.findViewById(R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The call entry's title is built from the phone extra, "555 0120" giving "Call 555 0120".
        assertEquals("Call 555 0120", menu.getMenu().findItem(R.id.action_call).getTitle().toString());
        assertTrue(!menu.getMenu().findItem(R.id.action_send_email).isVisible());
        // performIdentifierAction runs the visit-page entry as a tap would, opening the profileUrl
        // extra as the Intent's data.
        menu.getMenu().performIdentifierAction(R.id.action_visit_page, 0);
        assertEquals("https://profiles.example/sam", nextActivity(activity).getDataString());

        activity.findViewById(R.id.full_profile).performClick();
        assertEquals("https://profiles.example/sam", nextActivity(activity).getDataString());
        activity.findViewById(R.id.done).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUpwardFlingOnThePictureClosesIt() {
        View picture = activity.findViewById(R.id.profile_pic);
        long now = SystemClock.uptimeMillis();
        // The gesture starts 5 px above the picture's bottom edge, moves to half that height after
        // 20 ms, and lifts 5 px from the top at 40 ms. That makes a fast upward fling across
        // almost the whole picture.
        float bottom = picture.getHeight() - 5;
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, bottom, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100, bottom / 2, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 5, 0));
        assertTrue(activity.isFinishing());
    }
}
