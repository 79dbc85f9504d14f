/*
 * Launch screen with a swipeable walkthrough, three dot indicators and buttons that open sign-up
 * or log-in. On creation it builds the pager and clears any active Facebook session. If an access
 * token is stored, it starts MainActivity and finishes itself. Because it extends FinishActivity,
 * it also closes when the finish broadcast arrives. Resume and pause report app activation to
 * Facebook's event logger, and each resume sends a walkthrough screen view to analytics.
 */
package me.about.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import me.about.api.AboutMe;
import me.about.intro.auth.LoginActivity;
import me.about.intro.auth.PagerAdapter;
import me.about.intro.auth.SignUpActivity;
import me.about.intro.util.ActivityHelper;
import me.about.intro.util.GA;

public class AuthActivity extends FinishActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = AuthActivity.class.getSimpleName();

    private ViewPager viewPager;
    private ImageView paginator1;
    private ImageView paginator2;
    private ImageView paginator3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auth);
        ActivityHelper.transparentStatusBar(this, findViewById(R.id.content));

        PagerAdapter adapter = new PagerAdapter(getFragmentManager());
        viewPager = (ViewPager)findViewById(R.id.pager);

        // With a limit of two, pages up to two positions away from the current one stay attached.
        // Moving from the first dot to the third therefore keeps every page in the three-dot
        // walkthrough instead of rebuilding it.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        // The activity listens for page changes itself, so onPageSelected can move the highlighted
        // dot.
        viewPager.setOnPageChangeListener(this);

        paginator1 = (ImageView) findViewById(R.id.paginator1);
        paginator2 = (ImageView) findViewById(R.id.paginator2);
        paginator3 = (ImageView) findViewById(R.id.paginator3);

        // log out of Facebook on startup
        Session session = Session.getActiveSession();
        if (session != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }

        // redirect to MainActivity if we're logged in
        String accessToken = AboutMe.getInstance(this).getAccessToken();
        // The walkthrough is already built above, so a logged-in user gets both screens. Calling
        // finish() after starting MainActivity means back does not return here.
        if (accessToken != null) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);

        Tracker t = ((IntroApplication) getApplication()).getTracker();
        t.setScreenName(GA.Screen.WALKTHROUGH);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Exactly one dot is drawn selected for positions 0, 1 and 2. For example, swiping to
        // position 1 highlights the second dot only. Any other position leaves the dots as they
        // were.
        if (position == 0) {
            paginator1.setImageResource(R.drawable.paginator_circle_selected);
            paginator2.setImageResource(R.drawable.paginator_circle_default);
            paginator3.setImageResource(R.drawable.paginator_circle_default);
        } else if (position == 1) {
            paginator1.setImageResource(R.drawable.paginator_circle_default);
            paginator2.setImageResource(R.drawable.paginator_circle_selected);
            paginator3.setImageResource(R.drawable.paginator_circle_default);
        } else if (position == 2) {
            paginator1.setImageResource(R.drawable.paginator_circle_default);
            paginator2.setImageResource(R.drawable.paginator_circle_default);
            paginator3.setImageResource(R.drawable.paginator_circle_selected);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The handler takes the clicked View, as click handlers do. This activity is not finished
     * here, so back from sign-up returns to the walkthrough.
     */
    public void onSignUp(View view) {
        Intent intent = new Intent(this, SignUpActivity.class);
        startActivity(intent);
    }

    public void onLogIn(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the activateApp call made in onResume.
        AppEventsLogger.deactivateApp(this);
    }
}
