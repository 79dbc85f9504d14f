/*
 * Robolectric tests of the AuthActivity start screen. They check the three-page walkthrough, whose
 * current page's dot shows the selected drawable, and the buttons that start SignUpActivity and
 * LoginActivity. They also check the shortcut that, when AboutMe already holds an access token,
 * starts MainActivity and finishes.
 */
package me.about.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import me.about.api.AboutMe;
import me.about.api.ApiTestSupport;
import me.about.intro.auth.LoginActivity;
import me.about.intro.auth.SignUpActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.setUp();
    }

    @Test
    public void walkthroughPagesMoveTheDotsAndButtonsOpenTheirScreens() {
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());

        pager.setCurrentItem(2);
        // Runs the pending main-looper work, so the page change reaches the dots before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertDot(activity, R.id.paginator3, R.drawable.paginator_circle_selected);
        assertDot(activity, R.id.paginator1, R.drawable.paginator_circle_default);

        activity.findViewById(R.id.sign_up).performClick();
        assertEquals(SignUpActivity.class.getName(), nextActivity(activity));
        activity.findViewById(R.id.log_in).performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity(activity));
    }

    @Test
    public void storedAccessTokenOpensMainAndFinishes() {
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class);
        // The token is saved before create runs, so AuthActivity already finds it there.
        AboutMe.getInstance(controller.get()).saveAccessToken("token");
        AuthActivity activity = controller.create().get();
        assertEquals(MainActivity.class.getName(), nextActivity(activity));
        assertTrue(activity.isFinishing());
    }

    private static void assertDot(AuthActivity activity, int id, int drawable) {
        ImageView dot = activity.findViewById(id);
        // getCreatedFromResId tells which drawable resource the dot was built from.
        assertEquals(drawable, shadowOf(dot.getDrawable()).getCreatedFromResId());
    }

    private static String nextActivity(AuthActivity activity) {
        // Takes the intent off the list, so each call sees the next activity started, in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }
}
