/*
 * Confirmation screen for sending an introduction to one recipient, who is a user, an email
 * address or a phone number as set by the type extra. onCreate shows a front card fragment for
 * that recipient. Its confirm callback sets RESULT_OK, starts IntroService with the recipient and
 * share extras and flips to a back card, and the activity finishes shortly after. While the
 * activity is resumed, a local receiver turns the service's failure and logout broadcasts into
 * RESULT_ERROR or RESULT_LOGOUT.
 */
package me.about.intro.main;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import me.about.intro.IntroApplication;
import me.about.intro.R;
import me.about.intro.util.GA;

public class SendIntroActivity extends AppCompatActivity implements SendIntroFrontFragment.Listener, SendIntroBackFragment.Listener {
    public static final String TAG = SendIntroActivity.class.getSimpleName();

    /**
     * Result codes returned to the caller besides RESULT_OK; 3 and 4 differ from RESULT_OK (-1)
     * and RESULT_CANCELED (0).
     */
    public static final int RESULT_ERROR = 3;
    public static final int RESULT_LOGOUT = 4;

    /**
     * The type extra decides which single recipient extra createFrontFragment reads.
     */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_USERNAME = "username";

    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_EMAIL_SHARE = "email_share";
    public static final String EXTRA_PHONE_SHARE = "phone_share";
    public static final String EXTRA_USER_IMAGE_URL = "user_image_url";

    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PHONE = "phone";

    /**
     * Values of EXTRA_TYPE. A missing extra reads as 0, matches none of them and gets no fragment.
     */
    public static final int TYPE_USER = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_PHONE = 3;

    /**
     * Recipient and share values later forwarded to IntroService; on first creation only the field
     * that matches the type is set.
     */
    private String username;
    private String email;
    private String phone;
    private String emailShare;
    private String phoneShare;
    /**
     * Created on the thread that builds the activity; flip posts delayed UI work through it.
     */
    private Handler mHandler = new Handler();
    private IntroErrorReceiver introErrorReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.activity_send_intro);
        this.introErrorReceiver = new IntroErrorReceiver();
        if (savedInstanceState == null) {
            // After a restore, the fragment manager brings back the current card itself, so a card
            // is added only on first creation.
            getFragmentManager().beginTransaction().replace(R.id.content, createFrontFragment()).commit();
        } else {
            // The recipient and shares are read again from the intent, as createFrontFragment
            // reads them; only the field of the intent's type is present there.
            username = getIntent().getStringExtra(EXTRA_USERNAME);
            email = getIntent().getStringExtra(EXTRA_EMAIL);
            phone = getIntent().getStringExtra(EXTRA_PHONE);
            emailShare = getIntent().getStringExtra(EXTRA_EMAIL_SHARE);
            phoneShare = getIntent().getStringExtra(EXTRA_PHONE_SHARE);
        }

    }

    private Fragment createFrontFragment() {
        Fragment fragment = null;
        // Share extras are read for every type. The attempt event is sent before the type is
        // checked, so an unknown type still sends it, with a null label.
        emailShare = getIntent().getStringExtra(EXTRA_EMAIL_SHARE);
        phoneShare = getIntent().getStringExtra(EXTRA_PHONE_SHARE);
        final int type = getIntent().getIntExtra(EXTRA_TYPE, 0);
        final Tracker tracker = ((IntroApplication) getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.SHARE).setAction(GA.Event.Share.SHARE_ATTEMPT_VALID).setLabel(getContactsType(type)).build());
        switch (type) {
            case TYPE_USER:
                username = getIntent().getStringExtra(EXTRA_USERNAME);
                final String userName = getIntent().getStringExtra(EXTRA_DISPLAY_NAME);
                final String imageUrl = getIntent().getStringExtra(EXTRA_USER_IMAGE_URL);
                fragment = SendIntroFrontFragment.newInstance(TYPE_USER, userName, imageUrl);
                break;
            case TYPE_EMAIL:
                email = getIntent().getStringExtra(EXTRA_EMAIL);
                fragment = SendIntroFrontFragment.newInstance(TYPE_EMAIL, email);
                break;

            case TYPE_PHONE:
                phone = getIntent().getStringExtra(EXTRA_PHONE);
                fragment = SendIntroFrontFragment.newInstance(TYPE_PHONE, phone);
                break;

            default:
                Log.d(TAG, "NO FRAGMENT FOUND");
                break;
        }
        return fragment;
    }

    private String getContactsType(int type) {
        String contactsType = null;
        switch (type) {
            case TYPE_USER:
                contactsType = GA.Event.Share.ShareAttemptValid.USER;
                break;
            case TYPE_EMAIL:
                contactsType = GA.Event.Share.ShareAttemptValid.EMAIL;
                break;
            case TYPE_PHONE:
                contactsType = GA.Event.Share.ShareAttemptValid.PHONE;
                break;
        }
        return contactsType;
    }

    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter();
        // Success is not listened for, because onConfirm has already set RESULT_OK.
        filter.addAction(IntroService.ACTION_FAILURE);
        filter.addAction(IntroService.ACTION_LOGOUT);
        LocalBroadcastManager.getInstance(this).registerReceiver(introErrorReceiver, filter);

        Tracker t = ((IntroApplication) getApplication()).getTracker();
        t.setScreenName(GA.Screen.SEND_INTRO);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because the receiver is unregistered on pause, an outcome that arrives while paused
        // leaves the result unchanged.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(introErrorReceiver);
    }

    @Override
    public void onConfirm() {
        // RESULT_OK stands unless a failure or logout broadcast reaches the receiver while the
        // activity is still resumed.
        setResult(RESULT_OK);
        final Intent intent = new Intent(this, IntroService.class);
        intent.setAction(IntroService.ACTION_SEND_INTRO);

        // Only non-null fields become extras, so IntroService reads null for the rest.
        if (username != null) {
            intent.putExtra(IntroService.EXTRA_USERNAME, username);
        }
        if (email != null) {
            intent.putExtra(IntroService.EXTRA_EMAIL, email);
        }
        if (phone != null) {
            intent.putExtra(IntroService.EXTRA_PHONE, phone);
        }

        if (emailShare != null) {
            intent.putExtra(IntroService.EXTRA_EMAIL_SHARE, emailShare);
        }
        if (phoneShare != null) {
            intent.putExtra(IntroService.EXTRA_PHONE_SHARE, phoneShare);
        }
        // The service sends the request on its own; flip runs at once without waiting for the
        // outcome.
        startService(intent);

        flip();
    }

    @Override
    public void onCancel() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // With no back stack entries, super finishes the activity. The slide animation and
        // cancelled-share event follow, and onCancel comes through here as well.
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);

        final Tracker tracker = ((IntroApplication) getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.SHARE).setAction(GA.Event.Share.SHARE_CANCELLED).build());
    }

    private void flip() {
        // Custom animators turn replacing the front card with the back card into a card flip.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                .replace(R.id.content, SendIntroBackFragment.newInstance())
                .commit();
        // Posted rather than called directly, so the menu refresh runs on a later pass of the main
        // loop.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
        // After 300 ms the activity finishes with a long slide-out exit, whether or not the back
        // card's animation has ended; onSendAnimationEnd may finish it first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(0, R.anim.slide_out_top_long);

            }
        }, 300);
    }

    @Override
    public void onSendAnimationEnd() {
        // finish without a transition animation
        overridePendingTransition(0, 0);
        finish();
    }

    private class IntroErrorReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread through LocalBroadcastManager and only changes the result code;
         * it never closes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case IntroService.ACTION_FAILURE:
                    SendIntroActivity.this.setResult(RESULT_ERROR);
                    break;
                case IntroService.ACTION_LOGOUT:
                    SendIntroActivity.this.setResult(RESULT_LOGOUT);
                    break;
                default:
                    break;
            }
        }
    }
}
