/*
 * Specialises ShareActivity to list the contacts this user has shared. It takes the shared map
 * from the introductions response and supplies its own header and empty-state strings, and each
 * resume records a screen view.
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

public class MySharesActivity extends ShareActivity {

    @Override
    protected int getHeaderResId() {
        return R.string.my_shares;
    }

    @Override
    protected int getEmptyResId() {
        return R.string.my_shares_empty;
    }

    @Override
    protected Map<String, Contact> getShare(IntroductionResponse introductionResponse) {
        return introductionResponse.getResults().getShared();
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker t = ((IntroApplication) getApplication()).getTracker();
        // The screen name is set on the tracker itself before the hit, so later hits sent on the
        // same tracker also carry it.
        t.setScreenName(GA.Screen.MY_SHARES);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
