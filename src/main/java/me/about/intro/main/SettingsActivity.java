/*
 * Settings screen for the signed-in user. It shows the profile header, editable email and phone
 * fields, links to terms, privacy and support pages, a logout action and the app version.
 * onPostCreate loads the picture and requests the contacts; the response stores email and phone
 * through AboutMe, fills the fields and sets contactsLoaded. Touching the background hides the
 * keyboard and, once contacts are loaded, sends a change request if the field text differs from
 * the stored values. Network requests carry this activity as their tag: onPause cancels them, and
 * onResume asks for the contacts again if they never arrived.
 */
package me.about.intro.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import me.about.api.AboutMe;
import me.about.api.ChangeContactRequest;
import me.about.api.ContactRequest;
import me.about.api.model.ContactResponse;
import me.about.intro.AuthActivity;
import me.about.intro.IntroApplication;
import me.about.intro.ProgressController;
import me.about.intro.R;
import me.about.intro.ui.IntroRelativeLayout;
import me.about.intro.ui.PicassoUtil;
import me.about.intro.ui.SpannableUtil;
import me.about.intro.util.GA;
import me.about.intro.util.IntentUtil;

/**
 * Implements the layout listener so that touches on the root background reach onTouchBackground,
 * which triggers the save check.
 */
public class SettingsActivity extends AppCompatActivity implements IntroRelativeLayout.Listener {

    public static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * These three pages are opened by the ACTION_VIEW handlers set up in onCreate, which leaves
     * the choice of app to the system.
     */
    public static final String ABOUT_ME_TERMS = "http://about.me/terms";
    public static final String ABOUT_ME_PRIVACY = "http://about.me/privacy";
    public static final String ABOUT_ME_SUPPORT = "https://support.about.me";

    private ImageView profileView;
    private EditText emailView;
    private EditText phoneView;

    private IntroRelativeLayout rootView;
    private ProgressController progressController;
    /** Set once the contacts have come from the server; until then the fields hold nothing to save. */
    private boolean contactsLoaded;
    /**
     * Set on the first onPause and never cleared. From then on, every onResume reloads the
     * contacts while contactsLoaded is still false.
     */
    private boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The action bar can be absent, depending on the theme, so the styled title and the Up
        // arrow are set only when it exists. Up is handled in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            CharSequence title = SpannableUtil.proximaFromRes(this, R.string.settings);
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        View progressLayout = findViewById(R.id.progress_container);
        // contactRequest shows this progress view, and its response and error listeners both hide
        // it. The contact save in saveContacts does not use it.
        progressController = new ProgressController(progressLayout);

        rootView = (IntroRelativeLayout) findViewById(R.id.root);
        // Registering here is what makes background taps end editing and possibly save.
        rootView.setListener(this);

        View profileInfo = findViewById(R.id.profile_info);
        profileInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile URL is read at click time, not when the screen is created.
                String profileUrl = AboutMe.getInstance(SettingsActivity.this).getProfileUrl();
                IntentUtil.visitPage(SettingsActivity.this, profileUrl);
            }
        });

        profileView = (ImageView) findViewById(R.id.profile_pic);
        TextView displayNameView = (TextView) findViewById(R.id.display_name);
        displayNameView.setText(AboutMe.getInstance(this).getDisplayName());
        TextView profileLinkView = (TextView) findViewById(R.id.profile_link);
        profileLinkView.setText("about.me/" + AboutMe.getInstance(this).getUsername());

        emailView = (EditText) findViewById(R.id.email);
        phoneView = (EditText) findViewById(R.id.phone);

        findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(ABOUT_ME_TERMS));
                startActivity(i);
            }
        });

        findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(ABOUT_ME_PRIVACY));
                startActivity(i);
            }
        });

        findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(ABOUT_ME_SUPPORT));
                startActivity(i);
            }
        });

        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is logged out and user data cleared before AuthActivity starts.
                // finish() removes this screen from the back stack. The tracker event still runs
                // because finish only schedules destruction.
                AboutMe.getInstance(SettingsActivity.this).logout();
                AboutMe.getInstance(SettingsActivity.this).clearUserData();
                startActivity(new Intent(SettingsActivity.this, AuthActivity.class));
                finish();
                Tracker tracker = ((IntroApplication) getApplication()).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GA.Event.ACCOUNT)
                        .setAction(GA.Event.Account.LOGOUT)
                        .build());
            }
        });

        TextView versionView = (TextView) findViewById(R.id.version);
        // The version comes from a format string filled by getVersionName, which falls back to a
        // placeholder if the package lookup fails.
        versionView.setText(getResources().getString(R.string.version, getVersionName(this)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow behaves exactly like the back button.
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // On first start this runs before onResume while paused is still false, so the contacts
        // are requested once, here, and not again in onResume.
        PicassoUtil.loadUserPicSettings(this, profileView);
        contactRequest();
    }

    @Override
    public void onResume() {
        super.onResume();

        AboutMe.getInstance(this).validate();
        // A contact load that onPause cancelled is issued again.
        if (paused && !contactsLoaded) {
            contactRequest();
        }

        Tracker tracker = ((IntroApplication) getApplication()).getTracker();
        tracker.setScreenName(GA.Screen.SETTINGS);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels in-flight requests tagged with this activity, so their listeners do not touch
        // views after pause. onResume loads the contacts again if they had not come yet.
        AboutMe.getInstance(this).cancelAll(this);
        paused = true;
    }

    @Override
    public void onTouchBackground(MotionEvent event) {
        // The keyboard is hidden and focus moved to the root first, then the field text is
        // compared with the stored values. So each background tap can send at most one save.
        deactivateContacts();
        saveContactsIfNeeded();
    }

    /**
     * me.about.api
     */

    private void contactRequest() {
        // The progress view is shown before the request is issued, and whichever listener fires
        // hides it.
        showProgress();
        String username = AboutMe.getInstance(this).getUsername();
        String apiKey = AboutMe.getInstance(this).getApiKey();
        String accessToken = AboutMe.getInstance(this).getAccessToken();

        ContactRequest request = new ContactRequest(username, apiKey, accessToken,
                new Response.Listener<ContactResponse>() {
                    @Override
                    public void onResponse(ContactResponse response) {
                        hideProgress();

                        // A null response leaves contactsLoaded false. The fields then cannot be
                        // saved, and a resume after a pause retries the load.
                        if (response == null) {
                            return;
                        }

                        contactsLoaded = true;
                        // The raw, untrimmed server values are stored. Only the displayed text is
                        // trimmed, which is why saveContactsIfNeeded trims the stored values
                        // before comparing.
                        AboutMe.getInstance(SettingsActivity.this).saveEmail(response.getEmail());
                        AboutMe.getInstance(SettingsActivity.this).savePhone(response.getPhone());

                        // A null value is shown as an empty field.
                        emailView.setText(response.getEmail() != null ? response.getEmail().trim() : "");
                        phoneView.setText(response.getPhone() != null ? response.getPhone().trim() : "");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                Log.e(TAG, error.getMessage(), error);
                ErrorHandler.handleError(SettingsActivity.this, error);
            }
        });
        // The tag lets cancelAll(this) in onPause drop this request so its listeners do not run
        // after pause.
        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    private void showProgress() {
        Log.d(TAG, "#.#.# SettingsActivity.showProgress");
        progressController.showProgress();
    }

    private void hideProgress() {
        Log.d(TAG, "#.#.# SettingsActivity.hideProgress");
        progressController.hideProgress();
    }

    /**
     * util
     */

    private void deactivateContacts() {
        // dismiss keyboard and clear focus on contact fields

        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        emailView.clearFocus();
        phoneView.clearFocus();
        rootView.requestFocus();
    }

    private void saveContactsIfNeeded() {
        String email = emailView.getText().toString();
        String phone = phoneView.getText().toString();

        String savedEmail = AboutMe.getInstance(this).getEmail();
        String savedPhone = AboutMe.getInstance(this).getPhone();

        // Both fields are shown trimmed, so the raw saved values are compared trimmed, a null one
        // as empty. Before the contacts have loaded there is nothing to save.
        if (!contactsLoaded || email.equals(savedEmail == null ? "" : savedEmail.trim())
                && phone.equals(savedPhone == null ? "" : savedPhone.trim())) {
            // email/phone unchanged
            return;
        }

        saveContacts(email, phone);
    }

    private void saveContacts(String email, String phone) {
        // These values are final because the response listener reuses them to rebuild both cache
        // URLs.
        final ChangeContactRequest.Data data = new ChangeContactRequest.Data();
        final String username = AboutMe.getInstance(this).getUsername();
        final String apiKey = AboutMe.getInstance(this).getApiKey();
        final String accessToken = AboutMe.getInstance(this).getAccessToken();

        data.username = username;
        data.email = email;
        data.phone = phone;

        ChangeContactRequest request = new ChangeContactRequest(data, apiKey, accessToken,
                new Response.Listener<ContactResponse>() {
                    @Override
                    public void onResponse(ContactResponse response) {

                        // On a null response, the stored values and the edited fields are left as
                        // they are. This save path has no progress view to hide.
                        if (response == null) {
                            return;
                        }

                        // The server's reply, not the typed text, becomes the stored value and is
                        // written back into the fields trimmed.
                        AboutMe.getInstance(SettingsActivity.this).saveEmail(response.getEmail());
                        AboutMe.getInstance(SettingsActivity.this).savePhone(response.getPhone());

                        emailView.setText(response.getEmail() != null ? response.getEmail().trim() : "");
                        phoneView.setText(response.getPhone() != null ? response.getPhone().trim() : "");

                        // move the cached ChangeContactRequest response to the ContactRequest url
                        // so later contact requests are served the updated data instead of an
                        // old instance

                        String changeContactUrl = ChangeContactRequest.url(data, apiKey, accessToken);
                        // Both URLs are built from the same username, key and token as the two
                        // requests, so they match the cache keys those requests used.
                        String contactUrl = ContactRequest.url(username, apiKey, accessToken);

                        Cache.Entry changeContactEntry = AboutMe.getInstance(SettingsActivity.this)
                                .getCache()
                                .get(changeContactUrl);

                        // The entry is moved only when a cached response with data exists.
                        // Otherwise the cache is left untouched, and a later contact request may
                        // still find the older entry.
                        if (changeContactEntry != null && changeContactEntry.data != null) {
                            AboutMe.getInstance(SettingsActivity.this)
                                    .getCache()
                                    .put(contactUrl, changeContactEntry);

                            AboutMe.getInstance(SettingsActivity.this)
                                    .getCache()
                                    .remove(changeContactUrl);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Save failures are only logged. The field keeps the edited text while the stored
                // value stays old, so the next background tap sends the change again.
                Log.e(TAG, error.getMessage(), error);
            }
        });
        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    public static String getVersionName(Context context) {
        // This placeholder is returned if the package manager cannot find this app's own package.
        String s = "X.X.X";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            s = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //ignored
        }
        return s;
    }

}
