/*
 * Shows a list of shared contacts fetched with an introduction request, and lets the user refresh
 * it by swiping, act on a row through its menu, swipe a row away to delete it, or open a profile.
 * Subclasses supply the title, the empty-list text and which contact map of the response to show.
 * onPostCreate issues the first load. Success hides progress and starts a ResponseHandler, which
 * builds rows off the main thread and hands them to both adapters. A deletion drops the row from
 * both adapters at once, restores it on failure, and on success moves the cached delete response
 * under the list URL. onPause cancels everything tagged with this activity or the adapter and
 * marks a cut-off load for reloading in onResume.
 */
package me.about.intro.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.eowise.recyclerview.stickyheaders.StickyHeadersBuilder;
import com.eowise.recyclerview.stickyheaders.StickyHeadersItemDecoration;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.about.api.AboutMe;
import me.about.api.IntroductionDeleteRequest;
import me.about.api.IntroductionRequest;
import me.about.api.model.Contact;
import me.about.api.model.IntroductionResponse;
import me.about.api.model.Metadata;
import me.about.api.model.User;
import me.about.intro.IntroApplication;
import me.about.intro.ProgressController;
import me.about.intro.R;
import me.about.intro.ui.PicassoUtil;
import me.about.intro.ui.SpannableUtil;
import me.about.intro.util.GA;
import me.about.intro.util.IntentUtil;

/**
 * Base activity listing shared contacts.
 */
public abstract class ShareActivity extends AppCompatActivity implements ShareAdapter.OnMenuItemClickListener,
        ShareAdapter.OnItemRemoveListener, ShareAdapter.OnProfileClickListener, SwipeRefreshLayout.OnRefreshListener {

    @SuppressWarnings("unused")
    private static final String TAG = ShareActivity.class.getSimpleName();

    private ProgressController progressController;
    private ShareAdapter shareAdapter;
    private ShareHeaderAdapter headerAdapter;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyText;

    /**
     * True while a swipe-triggered load is in flight. It makes showProgress and hideProgress drive
     * the swipe spinner instead of the progress container, and hideProgress clears it.
     */
    private boolean refreshing;
    /**
     * The running row-building task, or null when none runs. Every exit of onPostExecute resets
     * it, so a non-null value in onPause means rows are still being built.
     */
    private ResponseHandler handler;
    /** Set in onPause when it cuts off the list load, so that onResume loads it again. */
    private boolean reload;

    /**
     * Parses the metadata "added" string, which must match this pattern exactly, with no fraction
     * or zone part. It is read in the default time zone.
     */
    private DateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Formats a parsed date as abbreviated month and day without a year, for the row's date text.
     */
    private DateFormat outFormat = new SimpleDateFormat("MMM d");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        if (getSupportActionBar() != null) {
            // The title resource comes from the subclass and is styled through SpannableUtil
            // before it is set.
            final CharSequence title = SpannableUtil.proximaFromRes(this, getHeaderResId());
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final View progressLayout = findViewById(R.id.progress_container);
        // Shows the progress for loads not started by a swipe, including the first load from
        // onPostCreate.
        progressController = new ProgressController(progressLayout);

        emptyText = (TextView) findViewById(android.R.id.empty);
        // Which text is shown comes from the subclass; onPostExecute switches it on or off by list
        // size.
        emptyText.setText(getEmptyResId());

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark, android.R.color.holo_red_dark);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        // The activity fills every constructor argument, as it implements each of the adapter's
        // three listener interfaces.
        shareAdapter = new ShareAdapter(this, this, this, this);
        recyclerView.setAdapter(shareAdapter);

        // A removed graphic or text row may have been moved sideways or faded. Resetting
        // translation and alpha when removal ends means a recycled holder shows its next row in
        // place and fully opaque.
        final RecyclerView.ItemAnimator animator = new DefaultItemAnimator() {
            @Override
            public void onRemoveFinished(RecyclerView.ViewHolder holder) {
                super.onRemoveFinished(holder);
                if (holder instanceof ShareAdapter.GraphicViewHolder) {
                    final ShareAdapter.GraphicViewHolder viewHolder = (ShareAdapter.GraphicViewHolder) holder;
                    viewHolder.graphicView.setTranslationX(0);
                    viewHolder.graphicView.setAlpha(1);
                } else if (holder instanceof ShareAdapter.TextViewHolder) {
                    final ShareAdapter.TextViewHolder viewHolder = (ShareAdapter.TextViewHolder) holder;
                    viewHolder.textView.setTranslationX(0);
                    viewHolder.textView.setAlpha(1);
                }
            }
        };
        recyclerView.setItemAnimator(animator);

        headerAdapter = new ShareHeaderAdapter();
        // The header adapter is built over the same positions as shareAdapter. Both must therefore
        // always get the same setItems, remove and add calls, or headers would attach to the wrong
        // rows.
        final StickyHeadersItemDecoration decoration = new StickyHeadersBuilder()
                .setAdapter(shareAdapter)
                .setRecyclerView(recyclerView)
                .setStickyHeadersAdapter(headerAdapter, false)
                .build();
        recyclerView.addItemDecoration(decoration);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean handled;

        switch (id) {
            // The Up arrow acts like the back button instead of starting a parent activity.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs with refreshing still false, so this first load shows the progress container rather
        // than the swipe spinner.
        introductionRequest();
    }

    @Override
    public void onResume() {
        super.onResume();
        AboutMe.getInstance(this).validate();
        // The flag is set only by onPause. It is cleared before the request so one resume issues
        // one load.
        if (reload) {
            reload = false;
            introductionRequest();
        }
    }

    @Override
    public void onRefresh() {
        // Must be set before introductionRequest so that showProgress picks the swipe spinner.
        refreshing = true;
        introductionRequest();
        final Tracker tracker = ((IntroApplication) getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.CONTACTS).setAction(GA.Event.Contacts.REFRESHED_CONTACTS).build());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Requests, the row-building task and image loads tagged with the adapter are all stopped
        // together, so no callback touches the views after pause. A list load cut off here, in the
        // network or in the row task, is issued again on resume.
        reload = handler != null || refreshing
                || findViewById(R.id.progress_container).getVisibility() == View.VISIBLE;
        // Both the list request and any pending delete request carry this activity as their tag,
        // so both are cancelled here.
        AboutMe.getInstance(this).cancelAll(this);
        if (handler != null) {
            handler.cancel(true);
        }
        // Stops image loads tagged with the adapter, so no image arrives into a row after pause.
        PicassoUtil.cancelTag(this, shareAdapter);
    }

    @Override
    public boolean onMenuItemClick(ShareAdapter.Item item, MenuItem menuItem) {
        final Tracker tracker = ((IntroApplication) getApplication()).getTracker();
        boolean handled;
        switch (menuItem.getItemId()) {
            // The email is prepared with the signed-in user's own first name along with the
            // contact's address.
            case R.id.action_send_email:
                final String firstName = AboutMe.getInstance(this).getFirstName();
                IntentUtil.sendEmail(this, item.email, firstName);
                tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.CONTACTS).setAction(GA.Event.Contacts.EMAIL_CONTACT).build());
                handled = true;
                break;
            case R.id.action_call:
                IntentUtil.call(this, item.phone);
                tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.CONTACTS).setAction(GA.Event.Contacts.CALL_CONTACT).build());
                handled = true;
                break;
            case R.id.action_text:
                IntentUtil.sendSms(this, item.phone);
                tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.CONTACTS).setAction(GA.Event.Contacts.TEXT_CONTACT).build());
                handled = true;
                break;
            // Only graphic items carry a profile URL. A plain item does nothing here but still
            // counts as handled.
            case R.id.action_visit_page:
                if (item instanceof ShareAdapter.GraphicItem) {
                    final ShareAdapter.GraphicItem graphicItem = (ShareAdapter.GraphicItem) item;
                    IntentUtil.visitPage(this, graphicItem.profileUrl);
                    tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.CONTACTS).setAction(GA.Event.Contacts.VIEWED_WEB_PROFILE).build());
                }
                handled = true;
                break;
            case R.id.action_add_to_contacts:
                // Plain items have no name, so an empty name is passed together with the phone and
                // email.
                IntentUtil.addToContacts(this, item instanceof ShareAdapter.GraphicItem ? ((ShareAdapter.GraphicItem) item).name : "",
                        item.phone, item.email);
                tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.CONTACTS).setAction(GA.Event.Contacts.ADDED_TO_PHONE_CONTACTS).build());
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onItemRemove(int position, ShareAdapter.Item item) {
        // Header and list rows are removed together to keep positions matched. The position and
        // item go to deleteRequest so a failed delete can put the row back at the same place; for
        // example, removing position 3 and failing re-adds the item at 3 in both adapters.
        headerAdapter.remove(position);
        shareAdapter.remove(position);
        deleteRequest(position, item);
    }

    @Override
    public void onProfileClick(ShareAdapter.GraphicItem item) {
        // Every shown field of the graphic item is passed as a string extra under its own key.
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("name", item.name);
        intent.putExtra("profileUrl", item.profileUrl);
        intent.putExtra("imageUrl", item.imageUrl);
        intent.putExtra("header", item.header);
        intent.putExtra("bio", item.bio);
        intent.putExtra("email", item.email);
        intent.putExtra("phone", item.phone);
        startActivity(intent);

        final Tracker tracker = ((IntroApplication) getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.CONTACTS).setAction(GA.Event.Contacts.VIEWED_PROFILE).build());
    }

    protected abstract int getHeaderResId();

    protected abstract int getEmptyResId();

    /**
     * Ends whichever indicator showProgress chose. Clearing refreshing here means the next load
     * shows the progress container again unless onRefresh sets it.
     */
    private void hideProgress() {
        if (refreshing) {
            refreshLayout.setRefreshing(false);
            refreshing = false;
        } else {
            progressController.hideProgress();
        }
    }

    private void showProgress() {
        if (refreshing) {
            refreshLayout.setRefreshing(true);
        } else {
            progressController.showProgress();
        }
    }

    private void deleteRequest(final int position, final ShareAdapter.Item item) {
        final String username = AboutMe.getInstance(this).getUsername();
        final String contact = item.key;
        final String apiKey = AboutMe.getInstance(this).getApiKey();
        final String token = AboutMe.getInstance(this).getAccessToken();
        final IntroductionDeleteRequest request = new IntroductionDeleteRequest(username, contact, apiKey, token,
                new Response.Listener<IntroductionResponse>() {
                    @Override
                    public void onResponse(IntroductionResponse response) {
                        // On success, the delete response cached under its own URL is moved under
                        // the list request's URL. A later cached read of the list then returns
                        // this response. Nothing moves when the entry or its data is missing.
                        final String deleteUrl = IntroductionDeleteRequest.url(username, contact, apiKey, token);
                        final Cache.Entry deleteEntry = AboutMe.getInstance(ShareActivity.this).getCache().get(deleteUrl);
                        final String getUrl = IntroductionRequest.url(username, apiKey, token);
                        if (deleteEntry != null && deleteEntry.data != null) {
                            AboutMe.getInstance(ShareActivity.this).getCache().put(getUrl, deleteEntry);
                            AboutMe.getInstance(ShareActivity.this).getCache().remove(deleteUrl);
                        }
                        final Tracker tracker = ((IntroApplication) getApplication()).getTracker();
                        tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.CONTACTS).setAction(GA.Event.Contacts.DELETED_CONTACT).build());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Puts the row back into both adapters at its old position, in the same
                        // order it was removed, before reporting the error.
                        headerAdapter.add(position, item);
                        shareAdapter.add(position, item);
                        ErrorHandler.handleError(ShareActivity.this, error);
                        final Tracker tracker = ((IntroApplication) getApplication()).getTracker();
                        tracker.send(new HitBuilders.EventBuilder().setCategory(GA.Event.CONTACTS).setAction(GA.Event.Contacts.DELETE_CONTACT_FAILED).build());
                    }
                });
        // Tagged with the activity so onPause cancels it with the list request.
        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    private void introductionRequest() {
        // Shows the spinner or the progress container depending on refreshing.
        showProgress();

        final String username = AboutMe.getInstance(this).getUsername();
        final String apiKey = AboutMe.getInstance(this).getApiKey();
        final String token = AboutMe.getInstance(this).getAccessToken();
        final IntroductionRequest request = new IntroductionRequest(username, apiKey, token,
                new Response.Listener<IntroductionResponse>() {
                    @Override
                    public void onResponse(IntroductionResponse response) {
                        // Progress is hidden as soon as the network part ends, and the handler is
                        // stored before execute. From here until onPostExecute, onPause sees the
                        // task running through the non-null handler.
                        hideProgress();
                        handler = new ResponseHandler();
                        handler.execute(new IntroductionResponse[] {response});
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the list keeps its current rows; only progress ends and the
                        // error is reported.
                        hideProgress();
                        ErrorHandler.handleError(ShareActivity.this, error);
                    }
                });
        request.setTag(this);
        AboutMe.getInstance(this).execute(request);
    }

    /**
     * Returns the added time in milliseconds. Missing metadata, a missing added value, or a string
     * that does not match inFormat all give 0, so such rows share the lowest time value.
     */
    private long getTime(Metadata metadata) {
        if (metadata != null && metadata.getAdded() != null) {
            try {
                final Date date = inFormat.parse(metadata.getAdded());
                return date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Same checks as getTime, but failures give an empty string, so the row shows no date.
     */
    private String getDate(Metadata metadata) {
        if (metadata != null && metadata.getAdded() != null) {
            try {
                final Date date = inFormat.parse(metadata.getAdded());
                return outFormat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Empty strings count as absent. City "Paris" with country "France" gives "Paris, France",
     * city alone gives "Paris", country alone gives "France", and neither gives "".
     */
    private String getPlace(Metadata metadata) {
        if (metadata != null && metadata.getLocation() != null) {
            final String city = metadata.getLocation().getCity();
            final String country = metadata.getLocation().getCountry();
            if (city != null && country != null && city.length() > 0 && country.length() > 0) {
                return city + ", " + country;
            }
            if (city != null && city.length() > 0) {
                return city;
            }
            if (country != null && country.length() > 0) {
                return country;
            }
        }
        return "";
    }

    /**
     * The subclass picks which contact map of the response to list, keyed by contact key.
     * Returning null makes the task produce no items and leaves the current list unchanged.
     */
    protected abstract Map<String, Contact> getShare(IntroductionResponse response);

    /**
     * Turns one response into sorted rows off the main thread and applies them on it.
     */
    private class ResponseHandler extends AsyncTask<IntroductionResponse, Void, List<ShareAdapter.Item>> {

        @Override
        protected List<ShareAdapter.Item> doInBackground(IntroductionResponse... params) {
            final IntroductionResponse response;
            // With no argument the response is treated as null, which leads to a null result.
            if (params != null && params.length > 0) {
                response = params[0];
            } else {
                response = null;
            }

            List<ShareAdapter.Item> items = null;
            // Null results or a null share map yield null rather than an empty list. onPostExecute
            // tells these apart: null keeps the old rows, while an empty list clears them and
            // shows the empty text.
            if (response != null && response.getResults() != null && getShare(response) != null) {
                items = new ArrayList<>();
                Map<String, Contact> share = getShare(response);
                for (Map.Entry<String, Contact> entry : share.entrySet()) {
                    final String key = entry.getKey();
                    final Contact contact = entry.getValue();
                    // Entries with a null contact or null metadata are skipped. A contact without
                    // a user becomes a plain item, and one with a user becomes a graphic item.
                    if (contact != null) {
                        final Metadata metadata = contact.getMetadata();
                        if (metadata != null) {
                            final User user = contact.getUser();
                            if (user == null) {
                                // Regular item
                                final ShareAdapter.Item item = new ShareAdapter.Item();
                                // The id is the key's hash code, so two different keys with equal
                                // hashes get the same id.
                                item.id = (long) key.hashCode();
                                item.key = key;
                                item.time = getTime(metadata);
                                item.email = metadata.getEmail();
                                item.phone = metadata.getPhone();
                                item.place = getPlace(metadata);
                                item.date = getDate(metadata);
                                items.add(item);
                            } else {
                                // Graphic item
                                final ShareAdapter.GraphicItem item = new ShareAdapter.GraphicItem();
                                item.id = (long) key.hashCode();
                                item.key = key;
                                item.time = getTime(metadata);
                                item.email = metadata.getEmail();
                                item.phone = metadata.getPhone();
                                item.place = getPlace(metadata);
                                item.date = getDate(metadata);
                                item.name = user.getDisplayName();
                                item.profileUrl = user.getProfile();
                                item.imageUrl = user.getMobileBackground();
                                item.header = user.getHeader();
                                item.bio = user.getBio();
                                // Use email contact from "metadata" field if present.
                                // Otherwise, use email contact from "user" field.
                                if (item.email == null) {
                                    item.email = user.getEmailAddress();
                                }
                                items.add(item);
                            }
                        }
                    }
                }
                // Sorts by the items' own ordering and then reverses it, so rows appear in the
                // opposite of that natural order.
                Collections.sort(items);
                Collections.reverse(items);
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<ShareAdapter.Item> items) {
            // Clearing handler on every exit keeps onPause from treating a finished task as still
            // running.
            if (isCancelled()) {
                handler = null;
                return;
            }

            // No usable share map came back, so the adapters keep their current rows.
            if (items == null) {
                handler = null;
                return;
            }

            // Both adapters get the same list so sticky headers line up with rows.
            shareAdapter.setItems(items);
            headerAdapter.setItems(items);
            emptyText.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
            handler = null;
        }
    }
}
