/*
 * Full-screen profile card for one contact, filled only from string extras of the starting intent.
 * onCreate reads the extras, sizes the picture to the display width and a fixed height, and wires
 * an upward fling on the picture to close the screen. onResume loads the picture and records a
 * screen view; onPause cancels the load. A popup menu offers email, call, text, page and
 * add-to-contacts actions built from the same fields.
 */
package me.about.intro.main;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import me.about.api.AboutMe;
import me.about.intro.IntroApplication;
import me.about.intro.R;
import me.about.intro.ui.PicassoUtil;
import me.about.intro.util.ActivityHelper;
import me.about.intro.util.GA;
import me.about.intro.util.IntentUtil;

public class ProfileActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    private static final String TAG = ProfileActivity.class.getSimpleName();

    /**
     * Profile values from the intent extras; getStringExtra gives null for any extra the caller
     * left out.
     */
    private String name;
    private String profileUrl;
    private String imageUrl;
    private String header;
    private String bio;
    private String email;
    private String phone;
    private ImageView profilePic;
    /**
     * Pixel size for the picture load, full display width by a fixed height; the fling thresholds
     * are also derived from it.
     */
    private int userPicWidth;
    private int userPicHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same animation pair that finish uses, so the card slides the same way in and out.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.activity_profile);
        ActivityHelper.transparentStatusBar(this, findViewById(R.id.content));

        name = getIntent().getStringExtra("name");
        profileUrl = getIntent().getStringExtra("profileUrl");
        imageUrl = getIntent().getStringExtra("imageUrl");
        header = getIntent().getStringExtra("header");
        bio = getIntent().getStringExtra("bio");
        email = getIntent().getStringExtra("email");
        phone = getIntent().getStringExtra("phone");

        getResources().getDimension(R.dimen.profile_margin);
        Display display = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        // getSize fills the point with the display size in pixels; its width becomes the picture
        // width.
        display.getSize(p);
        userPicWidth = p.x;
        userPicHeight = (int) getResources().getDimension(R.dimen.profile_pic_height);

        TextView nameTv = (TextView) findViewById(R.id.graphic_name);
        profilePic = (ImageView) findViewById(R.id.profile_pic);
        TextView headerTv = (TextView) findViewById(R.id.header);
        TextView bioTv = (TextView) findViewById(R.id.bio);
        // A null or empty header hides its view with GONE, so the view takes no layout space.
        if (header != null && header.length() > 0) {
            headerTv.setVisibility(View.VISIBLE);
            headerTv.setText(header);
        } else {
            headerTv.setVisibility(View.GONE);
        }
        nameTv.setText(name);
        bioTv.setText(bio);
        // Every touch on the picture goes to the detector, which calls GestureListener when it
        // recognises a fling.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureListener());
        profilePic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The picture loads on every resume and is cancelled on every pause, so coming back to the
        // screen starts a fresh load.
        PicassoUtil.load(this, imageUrl, userPicWidth, userPicHeight, profilePic);

        Tracker t = ((IntroApplication) getApplication()).getTracker();
        t.setScreenName(GA.Screen.PROFILE);
        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    protected void onPause() {
        super.onPause();
        PicassoUtil.cancelRequest(this, profilePic);
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so it applies to the exit transition of this finish, including
        // finishes that come from back and the fling.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }

    public void onProfileMenuClick(View view) {
        // A new popup is built on each click, so its visible items reflect the current email and
        // phone fields.
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.menu_profile);
        popupMenu.setOnMenuItemClickListener(this);
        setUpMenu(popupMenu);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the five known items and false for any other id.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_send_email:
                // The signed-in user's first name is passed along with the contact's address.
                String firstName = AboutMe.getInstance(this).getFirstName();
                IntentUtil.sendEmail(this, email, firstName);
                break;

            case R.id.action_call:
                IntentUtil.call(this, phone);
                break;

            case R.id.action_text:
                IntentUtil.sendSms(this, phone);
                break;

            case R.id.action_visit_page:
                IntentUtil.visitPage(this, profileUrl);
                break;
            case R.id.action_add_to_contacts:
                // Of all the menu actions, only adding to contacts records an analytics event.
                IntentUtil.addToContacts(this, name, phone, email);
                final Tracker tracker = ((IntroApplication) getApplication()).getTracker();
                tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.CONTACTS).setAction(GA.Event.Contacts.ADDED_TO_PHONE_CONTACTS).build());
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void setUpMenu(PopupMenu popupMenu) {
        // Only ever makes items visible: email needs an address, call and text need a phone, and
        // the page item is shown even when profileUrl is null.
        if (email != null) {
            popupMenu.getMenu().findItem(R.id.action_send_email).setVisible(true);
        }
        if (phone != null) {
            MenuItem call = popupMenu.getMenu().findItem(R.id.action_call);
            call.setVisible(true);
            // Call and text titles embed the number through formatted strings, so the user sees
            // which number will be used.
            call.setTitle(getString(R.string.call_to, phone));

            MenuItem text = popupMenu.getMenu().findItem(R.id.action_text);
            text.setVisible(true);
            text.setTitle(getString(R.string.text_to, phone));
        }
        popupMenu.getMenu().findItem(R.id.action_visit_page).setVisible(true);
    }

    public void onDoneClick(View view) {
        // Goes through onBackPressed, which finishes the activity with the slide animation set in
        // finish.
        onBackPressed();
    }

    public void onFullProfileClick(View view) {
        IntentUtil.visitPage(this, profileUrl);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true claims the down event, so the detector goes on tracking the gesture and
         * can report a fling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Worked example: a 400 px picture height and 1080 px display width close the screen
            // on an upward fling of more than 100 px that drifts under 360 px to either side.
            float maxUpDelta = userPicHeight / 4f;
            float maxSideDelta = userPicWidth / 3f;
            // Positive deltaY means the finger moved up, because screen y grows downward.
            float deltaY = e1.getY() - e2.getY();
            float deltaX = Math.abs(e1.getX() - e2.getX());
            if (deltaY > maxUpDelta && deltaX < maxSideDelta) {
                onBackPressed();
            }
            // The fling is reported as not consumed whether or not it closed the screen.
            return false;
        }

    }
}
