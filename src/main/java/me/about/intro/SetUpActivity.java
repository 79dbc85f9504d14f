/*
 * Screen where the signed-in user checks and saves the email and phone on their account. It shows
 * the stored display name and username, loads the profile picture, and fetches the current contact
 * details to prefill the fields. Continue sends the edited values, stores what the server returns,
 * moves the cached reply under the fetch request's cache key, and finishes. Every request is
 * tagged with the activity, so onPause can cancel them all, and onResume retries the loads after a
 * pause if the prefill never came. Analytics record screen views, completion with whether a phone
 * was entered, and skipping through back.
 */
package me.about.intro;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import me.about.intro.main.ErrorHandler;
import me.about.intro.ui.PicassoUtil;
import me.about.intro.ui.SpannableUtil;
import me.about.intro.util.GA;
import me.about.intro.util.KeyboardUtil;

public class SetUpActivity extends AppCompatActivity {
    public static final String TAG = SetUpActivity.class.getSimpleName();

    private ImageView profileView;
    private EditText emailView;
    private EditText phoneView;
    private View progressView;
    private Button continueBtn;
    /** Set once the prefill has come from the server. */
    private boolean contactsLoaded;
    /**
     * Set on every pause. It lets onResume tell a return after a pause from the first start, when
     * onPostCreate has already begun the loads.
     */
    private boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen slides in from the right on entry. Back plays the reverse pair.
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.activity_set_up);

        profileView = (ImageView) findViewById(R.id.profile_pic);
        emailView = (EditText) findViewById(R.id.email);
        phoneView = (EditText) findViewById(R.id.phone);
        progressView = findViewById(android.R.id.progress);

        TextView displayNameView = (TextView) findViewById(R.id.display_name);
        displayNameView.setText(AboutMe.getInstance(this).getDisplayName());

        TextView profileLinkView = (TextView) findViewById(R.id.profile_link);
        profileLinkView.setText("about.me/" + AboutMe.getInstance(this).getUsername());

        continueBtn = (Button) findViewById(R.id.continue_btn);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save starts first, and the analytics event goes out at once, before any
                // reply. The event is therefore logged even when the save later fails.
                saveContacts();

                Tracker t = ((IntroApplication) getApplication()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(GA.Event.ACCOUNT)
                        .setAction(GA.Event.Account.SETUP_COMPLETED)
                        .setLabel(GA.Event.Account.SetupCompleted.PHONE)
                        .setValue(phoneView.length() > 0 ? GA.Event.Account.SetupCompleted.Phone.YES
                                : GA.Event.Account.SetupCompleted.Phone.NO)
                        .build());
            }
        });

        // Runs only when the theme supplies an action bar. The title comes from a string resource
        // through SpannableUtil, and the up arrow is handled in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            CharSequence mTitle = SpannableUtil.proximaFromRes(this, R.string.set_up_account);
            getSupportActionBar().setTitle(mTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Hides the keyboard, passing the email field, before handing off to
                // onBackPressed. The up arrow therefore also logs a skipped setup.
                KeyboardUtil.hideKeyboard(SetUpActivity.this, emailView);
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The first picture load and fetch run here, after onCreate has found every view. onResume
        // repeats them only after a pause.
        PicassoUtil.loadUserPicSettings(this, profileView);
        contactRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume paused is still false, so nothing is repeated. After a pause, the
        // picture and fetch rerun only when the prefill never arrived, even if the picture had
        // already loaded.
        if (paused && !contactsLoaded) {
            PicassoUtil.loadUserPicSettings(this, profileView);
            contactRequest();
        }

        Tracker t = ((IntroApplication) getApplication()).getTracker();
        t.setScreenName(GA.Screen.SETUP_ACCOUNT);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Reached both from the system back button and from the up arrow. Either path leaves with
        // the reverse slide and a skipped-setup event.
        super.onBackPressed();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        Tracker t = ((IntroApplication) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory(GA.Event.ACCOUNT)
                .setAction(GA.Event.Account.SETUP_SKIPPED)
                .build());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both requests are tagged with this activity, matching the tag passed here. A cancelled
        // save calls neither listener, so the button is restored here for the user to retry, and
        // onResume loads the picture and prefill again if they had not come yet.
        AboutMe.getInstance(this).cancelAll(this);
        PicassoUtil.cancelRequest(this, profileView);
        continueBtn.setText(R.string.continue_);
        progressView.setVisibility(View.GONE);
        paused = true;
    }

    private void contactRequest() {
        ContactRequest request = new ContactRequest(AboutMe.getInstance(getActivity()).getUsername(), AboutMe.getInstance(getActivity()).getApiKey(), AboutMe.getInstance(getActivity()).getAccessToken(), new Response.Listener<ContactResponse>() {
            @Override
            public void onResponse(ContactResponse contactResponse) {
                // A null reply is ignored and leaves contactsLoaded false, so a resume after the
                // next pause fetches again. Values are saved exactly as received but shown
                // trimmed, and a null value shows as an empty field.
                if (contactResponse != null) {
                    contactsLoaded = true;
                    AboutMe.getInstance(getActivity()).saveEmail(contactResponse.getEmail());
                    AboutMe.getInstance(getActivity()).savePhone(contactResponse.getPhone());
                    emailView.setText(contactResponse.getEmail() != null ? contactResponse.getEmail().trim() : "");
                    phoneView.setText(contactResponse.getPhone() != null ? contactResponse.getPhone().trim() : "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, volleyError.getMessage(), volleyError);
                // A failed fetch also leaves contactsLoaded false, so the prefill is retried after
                // the next pause and resume.
                ErrorHandler.handleError(getActivity(), volleyError);
            }
        });
        // Tagging with this activity lets cancelAll(this) in onPause drop the fetch while it is
        // still pending.
        request.setTag(this);
        AboutMe.getInstance(getActivity()).execute(request);
    }

    private void saveContacts() {
        // The button's label is cleared while the progress view shows. Both listeners restore it,
        // and so does onPause for a save that gets cancelled.
        continueBtn.setText(null);
        progressView.setVisibility(View.VISIBLE);

        ChangeContactRequest.Data data = new ChangeContactRequest.Data();

        String username = AboutMe.getInstance(getActivity()).getUsername();
        String apiKey = AboutMe.getInstance(getActivity()).getApiKey();
        String accessToken = AboutMe.getInstance(getActivity()).getAccessToken();
        data.username = username;
        // The fields are sent exactly as typed, without trimming. Only the values shown from the
        // reply are trimmed.
        data.email = emailView.getText().toString();
        data.phone = phoneView.getText().toString();

        ChangeContactRequest request = new ChangeContactRequest(data, apiKey, accessToken, new Response.Listener<ContactResponse>() {
            @Override
            public void onResponse(ContactResponse contactResponse) {
                continueBtn.setText(R.string.continue_);
                progressView.setVisibility(View.GONE);

                if (contactResponse != null) {
                    AboutMe.getInstance(getActivity()).saveEmail(contactResponse.getEmail());
                    AboutMe.getInstance(getActivity()).savePhone(contactResponse.getPhone());
                    emailView.setText(contactResponse.getEmail() != null ? contactResponse.getEmail().trim() : "");
                    phoneView.setText(contactResponse.getPhone() != null ? contactResponse.getPhone().trim() : "");

                    // move the cached change contact response under the contact request's cache key
                    final String changeContactCacheKey = ChangeContactRequest.url(data, apiKey, accessToken);
                    final String contactCacheKey = ContactRequest.url(username, apiKey, accessToken);

                    final Cache.Entry entry =
                            AboutMe.getInstance(getActivity()).getCache().get(changeContactCacheKey);
                    // The move happens only if an entry with data exists under the save request's
                    // URL; otherwise the cache is left untouched. After the move, the contact URL
                    // built from the same username, API key and token holds the saved values, and
                    // the save's own entry is gone.
                    if (entry != null && entry.data != null) {
                        AboutMe.getInstance(getActivity()).getCache().put(contactCacheKey, entry);
                        AboutMe.getInstance(getActivity()).getCache().remove(changeContactCacheKey);
                    }
                }

                // Any successful reply, including a null one, closes the screen with the same
                // slide used on entry.
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the screen stays open with the button restored, so the user can edit
                // the fields and tap Continue again.
                continueBtn.setText(R.string.continue_);
                progressView.setVisibility(View.GONE);
                ErrorHandler.handleError(getActivity(), volleyError);
            }
        });
        request.setTag(this);
        AboutMe.getInstance(getActivity()).execute(request);
    }

    /**
     * Gives the anonymous listeners a plain way to reach this activity without writing
     * SetUpActivity.this.
     */
    private Activity getActivity() {
        return this;
    }
}
