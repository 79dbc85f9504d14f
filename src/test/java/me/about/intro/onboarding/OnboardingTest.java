/*
 * Robolectric tests of the onboarding screens, each started from an Intent built with extras and
 * checked through its views and the Intent it starts next. BasicInformation shows what the extras
 * give, asks for a missing location or name, and hands everything on to OnboardingFlow.
 * OnboardingFlow turns chosen grid items into tag buttons and opens a second pass of itself.
 * Tester opens BasicInformation with sample extras.
 */
package me.about.intro.onboarding;

import static me.about.api.ApiTestSupport.nextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.about.api.ApiTestSupport;
import me.about.intro.R;
import me.about.intro.util.Tester;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.setUp();
    }

    @Test
    public void basicInformationAsksForTheMissingLocationThenMovesOn() throws Exception {
        Intent intent = new Intent().putExtra("firstName", "Kim").putExtra("lastName", "Park")
                .putExtra("photoURL", "file:///kim.png").putExtra("email", "kim@mail.example");
        BasicInformation activity = Robolectric.buildActivity(BasicInformation.class,
                intent.setClass(ApiTestSupport.context(), BasicInformation.class)).setup().get();
        assertEquals("Kim Park", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.location).getVisibility());

        // With no location extra the location view is hidden, so the first tap on looks good must
        // reveal the field rather than move on; only the second tap, after typing, starts
        // OnboardingFlow.
        activity.findViewById(R.id.looks_good_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_field).getVisibility());
        ((EditText) activity.findViewById(R.id.location_field)).setText("Oslo");
        activity.findViewById(R.id.looks_good_btn).performClick();
        Intent next = nextActivity(activity);
        assertEquals(OnboardingFlow.class.getName(), next.getComponent().getClassName());
        assertEquals("Oslo", next.getStringExtra("location"));
    }

    @Test
    public void basicInformationAsksForTheNameWhenItIsNotKnownAndPassesTheTypedName() throws Exception {
        // No firstName or lastName extras are given, so the name must be typed into the two fields
        // instead of being shown in the name view.
        Intent intent = new Intent(ApiTestSupport.context(), BasicInformation.class).putExtra("photoURL", "file:///kim.png")
                .putExtra("location", "Oslo").putExtra("email", "kim@mail.example");
        BasicInformation activity = Robolectric.buildActivity(BasicInformation.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.first_name).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.name).getVisibility());

        ((EditText) activity.findViewById(R.id.first_name)).setText("Kim");
        ((EditText) activity.findViewById(R.id.last_name)).setText("Park");
        // The typed names must be passed on as the firstName and lastName extras.
        activity.findViewById(R.id.looks_good_btn).performClick();
        Intent next = nextActivity(activity);
        assertEquals("Kim", next.getStringExtra("firstName"));
        assertEquals("Park", next.getStringExtra("lastName"));
    }

    @Test
    public void tagsAddButtonsThatATapRemovesAndNextOpensTheSecondPass() throws Exception {
        Intent first = new Intent(ApiTestSupport.context(), OnboardingFlow.class).putExtra("email", "kim@mail.example");
        OnboardingFlow activity = Robolectric.buildActivity(OnboardingFlow.class, first).setup().get();
        GridView grid = activity.findViewById(R.id.grid);
        // Clicks grid position 2 with a freshly made item view and id 0; the tag this adds is
        // expected to read Programming and to disappear when tapped.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);
        LinearLayout tags = activity.findViewById(R.id.tags);
        Button tag = (Button) tags.getChildAt(0);
        assertEquals("Programming", tag.getText().toString());
        tag.performClick();
        assertEquals(0, tags.getChildCount());

        // The first pass must open a second OnboardingFlow flagged by the boolean extra On what do
        // you do?; that pass shows its own title, and its next button starts no activity.
        activity.findViewById(R.id.next).performClick();
        Intent second = nextActivity(activity);
        assertTrue(second.getBooleanExtra("On what do you do?", false));
        OnboardingFlow secondPass = Robolectric.buildActivity(OnboardingFlow.class, second).setup().get();
        assertEquals("What do you do?", ((TextView) secondPass.findViewById(R.id.title)).getText().toString());
        secondPass.findViewById(R.id.next).performClick();
        assertNull(shadowOf(secondPass).getNextStartedActivity());
    }

    @Test
    public void testerOpensBasicInformationWithSampleExtras() throws Exception {
        // Tester must open BasicInformation as soon as it is set up, carrying a sample email.
        Intent intent = nextActivity(Robolectric.buildActivity(Tester.class).setup().get());
        assertEquals(BasicInformation.class.getName(), intent.getComponent().getClassName());
        assertEquals("tester@mail.example", intent.getStringExtra("email"));
    }
}
