/*
 * Drives the main intro screen. On start it loads the signed-in user's contact details and then
 * the profile picture behind a pulsing progress circle. It then lets the user type someone's
 * email, phone number or username and hands the resolved target to SendIntroActivity.
 * contactRequest fills the email and phone toggles and then calls userPicRequest, whose callback
 * either hides the progress or passes the loaded bitmap to the pulse loop, which turns into a
 * grow-and-slide picture reveal and then shows the buttons. The flags progressShown and
 * userPicAnimShown are shared by every step of that chain and decide whether a loop repeats, a
 * hide is allowed or a queued picture plays. Requests are tagged with the activity and cancelled
 * in onPause, and a local broadcast receiver registered between onResume and onPause reacts to
 * send failures and logout from IntroService.
 */
package me.about.intro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Callback;

import me.about.api.AboutMe;
import me.about.api.ContactRequest;
import me.about.api.SearchRequest;
import me.about.api.ViewRequest;
import me.about.api.model.ContactResponse;
import me.about.api.model.SearchResponse;
import me.about.api.model.User;
import me.about.api.model.ViewResponse;
import me.about.intro.main.ErrorHandler;
import me.about.intro.main.IntroService;
import me.about.intro.main.MySharesActivity;
import me.about.intro.main.SendIntroActivity;
import me.about.intro.main.SettingsActivity;
import me.about.intro.main.SharedWithMeActivity;
import me.about.intro.ui.ContactButton;
import me.about.intro.ui.IntroRelativeLayout;
import me.about.intro.ui.PicassoUtil;
import me.about.intro.util.ActivityHelper;
import me.about.intro.util.GA;
import me.about.intro.util.KeyboardUtil;
import me.about.intro.util.SimpleAnimationListener;

/**
 * Registered in onCreate as the root IntroRelativeLayout's listener, so touches on the background
 * close the entry field and hide the keyboard.
 */
public class MainActivity extends AppCompatActivity implements IntroRelativeLayout.Listener {
    public static final String TAG = "MainActivity";

    /**
     * Request codes for startActivityForResult: onActivityResult reloads contacts after setup, and
     * reads the send result code for SEND_INTRO_REQUEST.
     */
    private static final int SET_UP_REQUEST = 1;
    private static final int SEND_INTRO_REQUEST = 2;

    /**
     * Created with the activity, so the timeout Runnable is posted to that thread's looper;
     * onPause and both picture callbacks remove it.
     */
    private Handler handler = new Handler();
    private Runnable progressTimeout = new ImageLoadTimeout();
    /**
     * One-shot switch, cleared on the first successful picture load. Later loads in the same
     * activity instance, for example after a reload on resume, only hide the progress without the
     * reveal. It is cleared even when the bitmap handoff is then ignored.
     */
    private boolean animate = true;

    private IntroErrorReceiver introErrorReceiver;
    private Animation emailAppear;
    private Animation shakeAnim;
    private Animation phoneAppear;
    private Animation fadeIn;
    private Animation fadeOut;

    private ContactButton emailToggle;
    private ContactButton phoneToggle;
    private EditText theirContact;
    private ProgressBar progressBar;
    private Button sendBtn;

    private ImageView profileView;
    private View progressLayout;
    private ImageView progressView;
    /**
     * Spinner side length in pixels; PostAnimAction restores progressView to this size after the
     * reveal enlarged it.
     */
    private int progressSize;

    /**
     * Size the progress image takes during the picture reveal: full screen width by the screen
     * height less the R.dimen.intro_contacts strip, computed once in onCreate.
     */
    private int userPicWidth;
    private int userPicHeight;
    /**
     * Milliseconds the progress may wait for a picture callback before ImageLoadTimeout hides it.
     */
    public static final int IMAGE_LOAD_TIMEOUT = 10000;
    /**
     * Bitmap handed from the picture load to animateUserPic, which wraps it and clears this field
     * so it is used once.
     */
    private Bitmap userPic;
    /**
     * Upward shift in pixels applied during the reveal, half of the screen height not covered by
     * userPicHeight.
     */
    private int userPicTranslateY;
    /**
     * True from the moment a loaded picture is queued until the end of its reveal. While it is
     * set, hideProgress does nothing and the pulse loop hands over to animateUserPic.
     */
    private boolean userPicAnimShown;
    /**
     * Runs after the reveal finishes; it is set only through hideProgressWithUserPicAnim, where
     * the one-argument overload supplies animateButtons.
     */
    private Runnable userPicPostAction;
    /**
     * True while the progress layout is up; guards showProgress against starting a second loop and
     * every hide path against running twice.
     */
    private boolean progressShown;
    /** Set in onPause when it cuts off the contact or picture load, so that onResume loads again. */
    private boolean reload;

    /**
     * Boolean extra; when it is true and no phone is saved, onCreate opens SetUpActivity.
     */
    public static final String EXTRA_SHOW_SETUP = "show_setup";

    /**
     * Loads the animations, binds the views and their touch handling, and measures the screen for
     * the picture reveal; data loading starts afterwards in onPostCreate.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
        introErrorReceiver = new IntroErrorReceiver();
        emailAppear = AnimationUtils.loadAnimation(this, R.anim.email_appear);
        phoneAppear = AnimationUtils.loadAnimation(this, R.anim.phone_appear);
        fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        // Delays the send button's fade-in in animateButtons by 900 ms.
        fadeIn.setStartOffset(900);
        fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        // Every progress fade-out ends in PostAnimAction, which puts progressView back to the
        // spinner size and image for the next showProgress.
        fadeOut.setAnimationListener(new PostAnimAction());

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        toolbar.setTitle("");
        ActivityHelper.transparentStatusBar(this);

        profileView = (ImageView) findViewById(R.id.profile_pic);
        profileView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                deactivateTheirContact();
            }
        });
        emailToggle = (ContactButton) findViewById(R.id.email_toggle);
        phoneToggle = (ContactButton) findViewById(R.id.phone_toggle);
        theirContact = (EditText) findViewById(R.id.their_contact);
        // ACTION_DOWN only shows the cursor, focus and keyboard; returning false lets the EditText
        // still handle the touch itself.
        theirContact.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        activateTheirContact();
                        break;
                }

                return false;
            }
        });
        progressBar = (ProgressBar) findViewById(android.R.id.progress);
        sendBtn = (Button) findViewById(R.id.send_intro_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String ourEmail = null;
                String ourPhone = null;

                String theirInfo = theirContact.getText().toString();
                // An empty entry only shakes the field and logs an invalid attempt; no request is
                // made.
                if (theirInfo == null || theirInfo.length() == 0) {
                    shakeAlert();
                } else {
                    // Our own email and phone are shared only if their toggles are selected;
                    // otherwise those extras stay null.
                    if (emailToggle.isSelected()) {
                        ourEmail = emailToggle.getTrimmedTextString();
                    }

                    if (phoneToggle.isSelected()) {
                        ourPhone = phoneToggle.getTrimmedTextString();
                    }

                    // Input is classified in this order: an email goes through a server search, a
                    // phone number opens SendIntroActivity with no request, and anything else is
                    // taken as a username. For example, "abc" matches neither pattern and goes to
                    // viewByUsername.
                    if (Patterns.EMAIL_ADDRESS.matcher(theirInfo).matches()) { // email
                        searchByEmail(theirInfo, ourEmail, ourPhone);
                    } else if (Patterns.PHONE.matcher(theirInfo).matches()) { // phone number
                        // A phone number needs no lookup, so the send screen opens at once with
                        // the number exactly as typed.
                        Intent intent = new Intent(MainActivity.this, SendIntroActivity.class);
                        intent.putExtra(SendIntroActivity.EXTRA_EMAIL_SHARE, ourEmail);
                        intent.putExtra(SendIntroActivity.EXTRA_PHONE_SHARE, ourPhone);
                        // Intro types sent to SendIntroActivity: TYPE_USER for a known user
                        // (username, display name, image URL), TYPE_EMAIL for an email with no
                        // matching user, TYPE_PHONE for a phone number.
                        intent.putExtra(SendIntroActivity.EXTRA_TYPE, SendIntroActivity.TYPE_PHONE);
                        intent.putExtra(SendIntroActivity.EXTRA_PHONE, theirInfo);
                        startActivityForResult(intent, SEND_INTRO_REQUEST);
                    } else { // username
                        viewByUsername(theirInfo, ourEmail, ourPhone); // try username first
                    }
                }
            }
        });

        progressLayout = findViewById(R.id.progress_container);
        progressView = (ImageView) findViewById(R.id.circular_progress);
        // getDimension returns pixels as a float; the cast truncates it.
        progressSize = (int) getResources().getDimension(R.dimen.progress_size);

        // Worked example: on a 1080x1920 screen with an intro_contacts dimension of 400 px,
        // userPicWidth is 1080, userPicHeight is 1520 and userPicTranslateY is (1920 - 1520) / 2 =
        // 200, so the reveal later moves the picture up 200 px.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        userPicWidth = size.x;
        userPicHeight = (int)(size.y - getResources().getDimension(R.dimen.intro_contacts));
        userPicTranslateY = (size.y - userPicHeight) / 2;

        IntroRelativeLayout rootView = (IntroRelativeLayout) findViewById(R.id.root);
        rootView.setListener(this);

        setUpCrashlytics();

        // Tell listening screens to finish
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(FinishActivity.FINISH_ACTION));

        // Setup is offered only when the launching intent asks for it and no non-blank phone is
        // saved. The contact load still starts from onPostCreate, and returning from setup loads
        // it again through onActivityResult.
        boolean showSetup = getIntent().getBooleanExtra(EXTRA_SHOW_SETUP, false);
        boolean noPhone = AboutMe.getInstance(this).getPhone() == null ||
            AboutMe.getInstance(this).getPhone().trim().length() == 0;
        if (showSetup && noPhone) {
            Intent intent = new Intent(this, SetUpActivity.class);
            startActivityForResult(intent, SET_UP_REQUEST);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each of the three menu items opens a screen and reports the item as handled; any other item
     * returns the superclass result.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.action_my_shares:
                startActivity(new Intent(this, MySharesActivity.class));
                break;
            case R.id.action_shared_with_me:
                startActivity(new Intent(this, SharedWithMeActivity.class));
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Reloads contacts whatever result code setup returns.
            case SET_UP_REQUEST:
                contactRequest();
                break;
            case SEND_INTRO_REQUEST:
                // Only the three codes below are handled; any other result, such as
                // RESULT_CANCELED, leaves the entry as typed.
                switch (resultCode) {
                    case RESULT_OK:
                        // A successful send clears the entry so the next intro starts empty.
                        theirContact.setText(null);
                        deactivateTheirContact();
                        break;
                    // On error the field keeps its text for another try, and a dialog reports the
                    // failure.
                    case SendIntroActivity.RESULT_ERROR:
                        deactivateTheirContact();
                        Log.d(TAG, "!.!.! IntroError.onActivityResult");
                        IntroDialogFragment.newInstance(R.string.app_name,
                            R.string.failed_send_intro).show(getFragmentManager());
                        break;
                    case SendIntroActivity.RESULT_LOGOUT:
                        logout();
                        break;
                }

                break;
        }
    }

    /**
     * The first contact and picture load starts here, after onCreate has bound every view the
     * callbacks touch.
     */
    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        contactRequest();
    }

    @Override public void onStart() {
        super.onStart();
        // IntroService runs while the activity is started; onStop stops it.
        startService(new Intent(this, IntroService.class));
    }

    @Override protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);

        // The receiver listens only between onResume and onPause, so failure or logout broadcasts
        // sent while paused are not seen here.
        IntentFilter introErrorIntent = new IntentFilter();
        introErrorIntent.addAction(IntroService.ACTION_FAILURE);
        introErrorIntent.addAction(IntroService.ACTION_LOGOUT);
        LocalBroadcastManager.getInstance(this).registerReceiver(introErrorReceiver,
            introErrorIntent);

        AboutMe.getInstance(this).validate();
        // A load cut off by onPause is repeated once; reload is reset first so a later pause can
        // set it again.
        if (reload) {
            reload = false;
            contactRequest();
        }

        Tracker tracker = ((IntroApplication)getApplication()).getTracker();
        tracker.setScreenName(GA.Screen.INTRO);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Each toggle prefers the value saved from the server and falls back to the other stored
        // value only when that is null, not when it is empty. Toggles are only ever made visible
        // here, never hidden, so an empty value leaves a toggle as it was.
        String email = AboutMe.getInstance(this).getEmail();
        if (email == null) email = AboutMe.getInstance(this).getEmailAddress();
        if (email != null && email.length() > 0) {
            emailToggle.setText(email);
            emailToggle.setVisibility(View.VISIBLE);
        }

        String phone = AboutMe.getInstance(this).getPhone();
        if (phone == null) phone = AboutMe.getInstance(this).getPhoneNumber();
        if (phone != null && phone.length() > 0) {
            phoneToggle.setText(phone);
            phoneToggle.setVisibility(View.VISIBLE);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        Log.d(TAG, "cancel all");
        AppEventsLogger.deactivateApp(this);
        // Requests here are tagged with this activity, the same object passed to cancelAll. The
        // progress shows until both loads end, so a load cut off here is issued again on resume.
        reload = progressShown && !userPicAnimShown;
        AboutMe.getInstance(this).cancelAll(this);
        PicassoUtil.cancelRequest(this, profileView);
        // The pending timeout is dropped together with the loads so it cannot hide the progress
        // while paused; the reload on resume posts a new one.
        handler.removeCallbacks(progressTimeout);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(introErrorReceiver);
    }

    @Override public void onStop() {
        super.onStop();
        cancelAllAnimations();
        stopService(new Intent(this, IntroService.class));
    }

    /**
     * Called by IntroRelativeLayout for touches on the background; closes the entry field.
     */
    @Override public void onTouchBackground(MotionEvent event) {
        deactivateTheirContact();
    }

    /**
     * Loads the user's contact details and then the profile picture, keeping the progress shown
     * across both steps; only the picture step or an error here hides it. The request is tagged
     * with this activity so onPause can cancel it.
     */
    private void contactRequest() {
        Log.d(TAG, "#.#.# contactRequest.execute");
        showProgress();

        String userName = AboutMe.getInstance(this).getUsername();
        String apiKey = AboutMe.getInstance(this).getApiKey();
        String token = AboutMe.getInstance(this).getAccessToken();
        ContactRequest request = new ContactRequest(userName, apiKey, token,
            new Response.Listener<ContactResponse>() {
                @Override public void onResponse(ContactResponse response) {
                    Log.d(TAG, "#.#.# contactRequest.response");

                    // A null response skips the toggle update but still goes on to the picture
                    // load.
                    if (response != null) {
                        String email = null;
                        if (response.getEmail() != null) {
                            email = response.getEmail().trim();
                        }

                        String phone = null;
                        if (response.getPhone() != null) {
                            phone = response.getPhone().trim();
                        }

                        // Trimmed server values are saved as they are, including null; for
                        // display, a null or empty value then falls back to getEmailAddress or
                        // getPhoneNumber.
                        AboutMe.getInstance(MainActivity.this).saveEmail(email);
                        AboutMe.getInstance(MainActivity.this).savePhone(phone);

                        if (email == null || email.length() == 0)
                            email = AboutMe.getInstance(MainActivity.this).getEmailAddress();
                        if (phone == null || phone.length() == 0)
                            phone = AboutMe.getInstance(MainActivity.this).getPhoneNumber();

                        emailToggle.setText(email);
                        // Unlike onResume, this step also hides a toggle that ends up with nothing
                        // to show.
                        emailToggle.setVisibility(email != null && email.length() > 0 ? View.VISIBLE : View.GONE);
                        phoneToggle.setText(phone);
                        phoneToggle.setVisibility(phone != null && phone.length() > 0 ? View.VISIBLE : View.GONE);
                    }

                    // Runs whether or not the response carried data, so the progress always moves
                    // on to the picture step.
                    userPicRequest();
                }
            }, new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "#.#.# contactRequest.error");
                    // On error the picture is never requested, so the progress has to be hidden
                    // here.
                    hideProgress();
                    ErrorHandler.handleError(MainActivity.this, error);
                }
            }
        );

        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    /**
     * Looks up a user by the typed email. The email goes to SendIntroActivity as a user intro when
     * a user is found, and as a plain email intro when no user matches or the search fails.
     */
    private void searchByEmail(String query, final String emailShare, final String phoneShare) {
        Log.d(TAG, "!.!.! searchByEmail.execute");
        // The button text is cleared while the inline spinner shows; every callback below restores
        // both.
        progressBar.setVisibility(View.VISIBLE);
        sendBtn.setText(null);

        final SearchRequest.Target target = new SearchRequest.Target();
        target.email = query;

        String apiKey = AboutMe.getInstance(this).getApiKey();
        String token = AboutMe.getInstance(this).getAccessToken();
        SearchRequest request = new SearchRequest(target, apiKey, token,
            new Response.Listener<SearchResponse>() {
                @Override public void onResponse(SearchResponse response) {
                    Log.d(TAG, "!.!.! searchByEmail.response");
                    progressBar.setVisibility(View.GONE);
                    sendBtn.setText(R.string.send_intro);
                    if (response != null && response.getResult() != null &&
                        response.getResult().size() > 0) { // user exists

                        // Only the first result is used when several users match.
                        User user = response.getResult().get(0);

                        Intent intent = new Intent(MainActivity.this, SendIntroActivity.class);
                        intent.putExtra(SendIntroActivity.EXTRA_EMAIL_SHARE, emailShare);
                        intent.putExtra(SendIntroActivity.EXTRA_PHONE_SHARE, phoneShare);
                        intent.putExtra(SendIntroActivity.EXTRA_TYPE, SendIntroActivity.TYPE_USER);
                        intent.putExtra(SendIntroActivity.EXTRA_USERNAME, user.getUserName());
                        intent.putExtra(SendIntroActivity.EXTRA_DISPLAY_NAME, user.getDisplayName());
                        intent.putExtra(SendIntroActivity.EXTRA_USER_IMAGE_URL, user.getMobileBackground());
                        startActivityForResult(intent, SEND_INTRO_REQUEST);
                    } else { // user does not exist
                        Intent intent = new Intent(MainActivity.this, SendIntroActivity.class);
                        intent.putExtra(SendIntroActivity.EXTRA_EMAIL_SHARE, emailShare);
                        intent.putExtra(SendIntroActivity.EXTRA_PHONE_SHARE, phoneShare);
                        intent.putExtra(SendIntroActivity.EXTRA_TYPE, SendIntroActivity.TYPE_EMAIL);
                        intent.putExtra(SendIntroActivity.EXTRA_EMAIL, target.email);
                        startActivityForResult(intent, SEND_INTRO_REQUEST);
                    }
                }
            }, new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "!.!.! searchByEmail.error");
                    progressBar.setVisibility(View.GONE);
                    sendBtn.setText(R.string.send_intro);
                    // A failed search still lets the intro go to the raw email, the same as when
                    // nothing matches.
                    Intent intent = new Intent(MainActivity.this, SendIntroActivity.class);
                    intent.putExtra(SendIntroActivity.EXTRA_EMAIL_SHARE, emailShare);
                    intent.putExtra(SendIntroActivity.EXTRA_PHONE_SHARE, phoneShare);
                    intent.putExtra(SendIntroActivity.EXTRA_TYPE, SendIntroActivity.TYPE_EMAIL);
                    intent.putExtra(SendIntroActivity.EXTRA_EMAIL, target.email);
                    startActivityForResult(intent, SEND_INTRO_REQUEST);
                }
            }
        );

        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    /**
     * First of up to three steps for a username: a direct profile view, then a search by username
     * if that returns nothing or fails, then a shake if the search also finds nobody. For example,
     * a username with no profile and no search match costs two requests and ends in shakeAlert.
     */
    private void viewByUsername(final String query, final String emailShare,
                                final String phoneShare) {
        Log.d(TAG, "!.!.! viewByUsername.execute");
        progressBar.setVisibility(View.VISIBLE);
        sendBtn.setText(null);

        String apiKey = AboutMe.getInstance(this).getApiKey();
        // Unlike the search requests, this one is built without the access token.
        ViewRequest request = new ViewRequest(query, apiKey,
            new Response.Listener<ViewResponse>() {
                @Override public void onResponse(ViewResponse response) {
                    Log.d(TAG, "!.!.! viewByUsername.response");
                    progressBar.setVisibility(View.GONE);
                    sendBtn.setText(R.string.send_intro);
                    if (response != null) { // user exists
                        Intent intent = new Intent(MainActivity.this, SendIntroActivity.class);
                        intent.putExtra(SendIntroActivity.EXTRA_EMAIL_SHARE, emailShare);
                        intent.putExtra(SendIntroActivity.EXTRA_PHONE_SHARE, phoneShare);
                        intent.putExtra(SendIntroActivity.EXTRA_TYPE, SendIntroActivity.TYPE_USER);
                        intent.putExtra(SendIntroActivity.EXTRA_USERNAME, response.getUserName());
                        intent.putExtra(SendIntroActivity.EXTRA_DISPLAY_NAME,
                            response.getDisplayName());
                        intent.putExtra(SendIntroActivity.EXTRA_USER_IMAGE_URL,
                            response.getMobileBackground());
                        startActivityForResult(intent, SEND_INTRO_REQUEST);
                    } else { // user does not exist
                        searchByUsername(query, emailShare, phoneShare);
                    }
                }
            }, new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "!.!.! viewByUsername.error");
                    // The spinner is left on because searchByUsername shows it again and its
                    // callbacks clear it.
                    searchByUsername(query, emailShare, phoneShare);
                }
            }
        );

        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    /**
     * Last step of the username chain; an empty result or a failure shakes the field instead of
     * opening a send screen.
     */
    private void searchByUsername(final String query, final String emailShare,
                                  final String phoneShare) {
        Log.d(TAG, "!.!.! searchByUsername.execute");
        progressBar.setVisibility(View.VISIBLE);
        sendBtn.setText(null);

        SearchRequest.Target target = new SearchRequest.Target();
        target.username = query;
        String apiKey = AboutMe.getInstance(this).getApiKey();
        String token = AboutMe.getInstance(this).getAccessToken();
        SearchRequest request = new SearchRequest(target, apiKey, token,
            new Response.Listener<SearchResponse>() {
                @Override public void onResponse(SearchResponse response) {
                    Log.d(TAG, "!.!.! searchByUsername.response");
                    progressBar.setVisibility(View.GONE);
                    sendBtn.setText(R.string.send_intro);
                    if (response != null && response.getResult() != null &&
                        response.getResult().size() > 0) {
                        User user = response.getResult().get(0);

                        Intent intent = new Intent(MainActivity.this, SendIntroActivity.class);
                        intent.putExtra(SendIntroActivity.EXTRA_EMAIL_SHARE, emailShare);
                        intent.putExtra(SendIntroActivity.EXTRA_PHONE_SHARE, phoneShare);
                        intent.putExtra(SendIntroActivity.EXTRA_TYPE, SendIntroActivity.TYPE_USER);
                        intent.putExtra(SendIntroActivity.EXTRA_USERNAME, user.getUserName());
                        intent.putExtra(SendIntroActivity.EXTRA_DISPLAY_NAME,
                            user.getDisplayName());
                        intent.putExtra(SendIntroActivity.EXTRA_USER_IMAGE_URL,
                            user.getMobileBackground());
                        startActivityForResult(intent, SEND_INTRO_REQUEST);
                    } else {
                        shakeAlert();
                    }
                }
            }, new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "!.!.! searchByUsername.error");
                    progressBar.setVisibility(View.GONE);
                    sendBtn.setText(R.string.send_intro);
                    shakeAlert();
                }
            }
        );

        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    /**
     * Starts the picture load with a 10 s timeout. Whichever comes first, a callback or the
     * timeout, ends the progress, and each callback removes the timeout. The picture is drawn into
     * profileView, and its bitmap, when the drawable is a BitmapDrawable, is also used for the
     * reveal.
     */
    protected void userPicRequest() {
        Log.d(TAG, "#.#.# userPicRequest.execute");
        handler.postDelayed(progressTimeout, IMAGE_LOAD_TIMEOUT);
        PicassoUtil.loadUserPic(this, profileView, new Callback() {
            @Override public void onSuccess() {
                Log.d(TAG, "#.#.# userPicRequest.response");
                handler.removeCallbacks(progressTimeout);

                Bitmap userPic = null;
                // Only a BitmapDrawable yields a bitmap; any other drawable, or none, leads to a
                // plain hide.
                if (profileView.getDrawable() instanceof BitmapDrawable) {
                    userPic = ((BitmapDrawable)profileView.getDrawable()).getBitmap();
                }

                // animate is cleared before the handoff, so even when hideProgressWithUserPicAnim
                // ignores the bitmap because the timeout already hid the progress, no later load
                // tries the reveal again.
                if (animate && userPic != null) {
                    animate = false;
                    hideProgressWithUserPicAnim(userPic);
                } else {
                    hideProgress();
                }
            }

            @Override public void onError() {
                Log.d(TAG, "#.#.# userPicRequest.error");
                handler.removeCallbacks(progressTimeout);

                hideProgress();
            }
        });
    }

    /**
     * Shows the progress layout and starts the pulse loop; a second call while it is shown does
     * nothing, so only one loop runs.
     */
    public void showProgress() {
        Log.d(TAG, "#.#.# MainActivity.showProgress - START");

        if (!progressShown) {
            progressShown = true;

            progressLayout.setVisibility(View.VISIBLE);
            final Interpolator interpolator = new AccelerateInterpolator();
            animateProgress(interpolator);
            Log.d(TAG, "#.#.# MainActivity.showProgress - complete");
        }
    }

    /**
     * One pulse: the circle scales from 0 to full size while fading from opaque to clear over 1000
     * ms. At the end it hands over to the reveal if a picture is queued, repeats if the progress
     * is still shown, and otherwise stops. A queued picture therefore waits up to one pulse before
     * it starts.
     */
    private void animateProgress(final Interpolator interpolator) {
        progressView.setAlpha(1f);
        progressView.setScaleX(0);
        progressView.setScaleY(0);
        progressView.animate().setInterpolator(interpolator).setDuration(1000).alpha(0f).
            scaleX(1f).scaleY(1f).withEndAction(new Runnable() {
            @Override public void run() {
                if (progressShown && userPicAnimShown) {
                    animateUserPic(interpolator);
                } else if (progressShown) {
                    animateProgress(interpolator);
                }
            }
        }).start();
    }

    /**
     * Plays the reveal in three chained steps of 1000, 300 and 200 ms: grow from 0 to 20 percent,
     * slide up by userPicTranslateY, then grow to full size, 1500 ms in all. The view is first
     * resized to userPicWidth by userPicHeight, so full size covers that area; with the example
     * from onCreate, the picture rises 200 px.
     */
    private void animateUserPic(final Interpolator interpolator) {
        BitmapDrawable userPicDrawable = null;
        // The bitmap field is consumed here; a null bitmap gives a null drawable, which leaves the
        // view without an image.
        if (userPic != null) userPicDrawable = new BitmapDrawable(getResources(), userPic);
        userPic = null;

        progressView.getLayoutParams().width = userPicWidth;
        progressView.getLayoutParams().height = userPicHeight;
        progressView.setImageDrawable(userPicDrawable);

        progressView.setAlpha(1f);
        progressView.setScaleX(0);
        progressView.setScaleY(0);
        progressView.animate().setInterpolator(interpolator).setDuration(1000).
            scaleX(.2f).scaleY(.2f).withEndAction(new Runnable() {
            @Override public void run() {
                progressView.animate().setInterpolator(interpolator).setDuration(300).
                    translationYBy(-userPicTranslateY).withEndAction(new Runnable() {
                    @Override public void run() {
                        progressView.animate().setInterpolator(interpolator).setDuration(200).
                            scaleX(1f).scaleY(1f).withEndAction(new Runnable() {
                            @Override public void run() {
                                // userPicAnimShown must be cleared before hideProgress, which
                                // refuses while it is set. If onStop has already reset
                                // progressShown, neither the hide nor the post action runs.
                                if (progressShown) {
                                    userPicAnimShown = false;
                                    hideProgress(200);
                                    userPicPostAction.run();
                                }
                            }
                        }).start();
                    }
                }).start();
            }
        }).start();
    }

    /**
     * Queues the loaded bitmap with animateButtons as the step that follows the reveal.
     */
    private void hideProgressWithUserPicAnim(final Bitmap userPic) {
        Log.d(TAG, "#.#.# IntroFragment.hideProgressWithUserPicAnim");
        hideProgressWithUserPicAnim(userPic, new Runnable() {
            @Override public void run() {
                animateButtons();
            }
        });
    }

    /**
     * Only records the bitmap and the follow-up step; the pulse loop picks them up at the end of
     * its current pulse. The call is ignored unless the progress is shown and no picture is queued
     * yet, and in that case the callback never runs.
     */
    public void hideProgressWithUserPicAnim(Bitmap userPic, Runnable callback) {
        Log.d(TAG, "#.#.# MainActivity.hideProgressWithUserPicAnim - START");

        if (progressShown && !userPicAnimShown) {
            userPicAnimShown = true;
            userPicPostAction = callback;
            this.userPic = userPic;
        }
    }

    /**
     * Default fade of 400 ms; the end of the reveal uses a shorter 200 ms fade.
     */
    public void hideProgress() {
        hideProgress(400);
    }

    /**
     * Hides the layout at once and plays fadeOut on it, after which PostAnimAction resets the
     * progress image. Does nothing while the progress is hidden or a reveal is queued or running,
     * so the timeout or a late callback cannot cut the reveal short.
     */
    private void hideProgress(int duration) {
        Log.d(TAG, "#.#.# MainActivity.hideProgress - START");

        if (progressShown && !userPicAnimShown) {
            // fadeOut is shared between both durations, so the duration is set again on each call.
            fadeOut.setDuration(duration);
            progressLayout.setVisibility(View.GONE);
            progressLayout.startAnimation(fadeOut);
            progressShown = false;
            Log.d(TAG, "#.#.# MainActivity.hideProgress - complete");
        }
    }

    /**
     * Called from onStop. Besides clearing the view animations, it resets both flags, which stops
     * the pulse loop at its next end and keeps a running reveal from calling hideProgress or its
     * post action. onPause has already read the flags for reload.
     */
    private void cancelAllAnimations() {
        emailToggle.clearAnimation();
        phoneToggle.clearAnimation();
        sendBtn.clearAnimation();

        progressLayout.clearAnimation();
        progressLayout.setVisibility(View.GONE);
        progressShown = false;
        userPicAnimShown = false;
    }

    /**
     * Shows the controls after the reveal: each toggle that has text replays its appear animation,
     * and the send button fades in after the 900 ms fadeIn offset.
     */
    private void animateButtons() {
        if (emailToggle.getTextLength() > 0) {
            emailToggle.setVisibility(View.GONE);
            emailToggle.startAnimation(emailAppear);
            emailToggle.setVisibility(View.VISIBLE);
        }

        if (phoneToggle.getTextLength() > 0) {
            phoneToggle.setVisibility(View.GONE);
            phoneToggle.startAnimation(phoneAppear);
            phoneToggle.setVisibility(View.VISIBLE);
        }

        sendBtn.setVisibility(View.GONE);
        sendBtn.startAnimation(fadeIn);
        sendBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Called for an empty entry and when a username lookup finds nobody; shakes and refocuses the
     * field and logs an invalid share attempt.
     */
    private void shakeAlert() {
        theirContact.startAnimation(shakeAnim);
        activateTheirContact();
        Tracker tracker = ((IntroApplication)getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.SHARE).
            setAction(GA.Event.Share.SHARE_ATTEMPT_INVALID).build());
    }

    /**
     * A gray hint and a visible cursor mark the field as active; deactivateTheirContact reverses
     * each step, with a white hint.
     */
    private void activateTheirContact() {
        theirContact.setCursorVisible(true);
        theirContact.setHintTextColor(Color.GRAY);
        theirContact.requestFocus();
        KeyboardUtil.showKeyboard(this, theirContact);
    }

    private void deactivateTheirContact() {
        theirContact.setCursorVisible(false);
        theirContact.setHintTextColor(Color.WHITE);
        theirContact.clearFocus();
        KeyboardUtil.hideKeyboard(this, theirContact);
    }

    /**
     * Runs after every progress fade-out and restores the spinner size, the circle image and zero
     * translation, undoing the resize, picture and upward slide of animateUserPic. Scale and alpha
     * are set again by animateProgress itself.
     */
    private class PostAnimAction extends SimpleAnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            progressView.getLayoutParams().width = progressSize;
            progressView.getLayoutParams().height = progressSize;
            progressView.setImageResource(R.drawable.progress_circle);
            progressView.setTranslationY(0);
        }
    }

    /**
     * Posted by userPicRequest. It runs if no picture callback arrives within IMAGE_LOAD_TIMEOUT
     * and hides the progress, which hideProgress refuses if a reveal is already queued.
     */
    private class ImageLoadTimeout implements Runnable {
        @Override public void run() {
            Log.d(TAG, "#.#.# ImageLoadTimeout.onTimeout()");
            hideProgress();
        }
    }

    /**
     * Handles IntroService broadcasts only while the activity is resumed.
     */
    private class IntroErrorReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "!.!.! IntroError.onReceive");
            switch (intent.getAction()) {
                case IntroService.ACTION_FAILURE:
                    // Puts back whichever target the failed intro had, preferring username, then
                    // email, then phone, so it can be sent again; if none is present, the null
                    // text empties the field.
                    String contactInfo = intent.getStringExtra(IntroService.EXTRA_USERNAME);
                    if (contactInfo == null)
                        contactInfo = intent.getStringExtra(IntroService.EXTRA_EMAIL);
                    if (contactInfo == null)
                        contactInfo = intent.getStringExtra(IntroService.EXTRA_PHONE);
                    theirContact.setText(contactInfo);
                    IntroDialogFragment.newInstance(R.string.app_name,
                        R.string.failed_send_intro).show(getFragmentManager());
                    break;
                case IntroService.ACTION_LOGOUT:
                    logout();
                    break;
            }
        }
    }

    /**
     * Logs out, clears stored user data and replaces this screen with AuthActivity; reached from a
     * logout result of SendIntroActivity or a logout broadcast.
     */
    private void logout() {
        AboutMe.getInstance(this).logout();
        AboutMe.getInstance(this).clearUserData();
        startActivity(new Intent(this, AuthActivity.class));
        finish();
    }

    /**
     * Attaches the API key, username and account email to crash reports; called once from
     * onCreate.
     */
    private void setUpCrashlytics() {
        Crashlytics.setString("client_id", AboutMe.getInstance(this).getApiKey());
        Crashlytics.setUserName(AboutMe.getInstance(this).getUsername());
        Crashlytics.setUserEmail(AboutMe.getInstance(this).getEmailAddress());
    }
}
