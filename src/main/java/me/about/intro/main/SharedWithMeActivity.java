/*
 * Reuses the shared-contacts screen for contacts shared with the user, supplying its header text,
 * empty-list text and the sharedWith map taken from the response. On every resume it sets the
 * analytics screen name and sends one screen-view hit.
 */
package me.about.intro.main;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import me.about.api.model.Contact;
import me.about.api.model.IntroductionResponse;
import me.about.intro.IntroApplication;
import me.about.intro.R;
import me.about.intro.util.GA;

public class SharedWithMeActivity extends ShareActivity {

    @Override
    protected int getHeaderResId() {

        return R.string.shared_with_me;
    }

    @Override
    protected int getEmptyResId() {

        return R.string.shared_with_me_empty;
    }

    @Override
    protected Map<String, Contact> getShare(IntroductionResponse response) {

        return response.getResults().getSharedWith();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntroApplication app = (IntroApplication) getApplication();
        Tracker tracker = app.getTracker();
        tracker.setScreenName(GA.Screen.SHARED_WITH_ME);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
