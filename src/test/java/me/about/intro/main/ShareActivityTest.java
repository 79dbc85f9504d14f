/*
 * Robolectric tests of the two share lists, run against the API that ApiTestSupport sets up:
 * MySharesActivity lists what the signed-in account has shared and deletes a row on a swipe, and
 * SharedWithMeActivity lists who shared with the account. setUp signs up two accounts and, as the
 * second one (me), shares a user, an email and a phone, so each My Shares test starts from three
 * rows. Rows are found by scanning the RecyclerView's attached children, so awaitRows must run
 * before textRow or graphicRow. Server calls go through aboutMe().execute with a Reply that the
 * test awaits.
 */
package me.about.intro.main;

import static me.about.api.ApiTestSupport.aboutMe;
import static me.about.api.ApiTestSupport.nextActivity;
import static me.about.api.ApiTestSupport.signUp;
import static me.about.api.ApiTestSupport.unique;
import static me.about.api.ApiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import me.about.api.ApiTestSupport;
import me.about.api.ApiTestSupport.Reply;
import me.about.api.IntroductionAddRequest;
import me.about.api.IntroductionRequest;
import me.about.api.LogoutRequest;
import me.about.api.model.BaseResponse;
import me.about.api.model.IntroductionResponse;
import me.about.intro.AuthActivity;
import me.about.intro.R;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * Username of the first account, with its access token read before the second sign-up; the
     * shared-with-me test saves both to act as that account.
     */
    private String them;
    private String theirToken;
    /**
     * Username of the second account, which makes every introduction in introduce and owns the My
     * Shares rows.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.setUp();
        them = signUp(unique("pia") + "@mail.example", null);
        theirToken = aboutMe().getAccessToken();
        me = signUp(unique("quin") + "@mail.example", "555 0110");
        // One contact of each kind, each sharing the phone 555 0110; the tests expect exactly
        // three rows from these.
        introduce("user", them);
        introduce("email", "rex@mail.example");
        introduce("phone", "555 0111");
    }

    @Test
    public void mySharesListsARowPerIntroAndASwipeDeletesItOnTheServer() throws Exception {
        MySharesActivity activity = Robolectric.buildActivity(MySharesActivity.class).setup().get();
        RecyclerView list = awaitRows(activity, 3);
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
        ShareAdapter.TextViewHolder phoneRow = textRow(list, "555 0111");
        assertEquals(View.VISIBLE, phoneRow.phoneSymbol.getVisibility());
        assertEquals("r", textRow(list, "rex@mail.example").textSymbol.getText().toString());

        // The swipe must remove the row locally and also delete the introduction on the server;
        // the second wait queries the server until the phone is no longer among the shared
        // contacts.
        swipe(phoneRow.textView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        waitFor(() -> !shared().containsKey("555 0111"));
        ShareAdapter.GraphicViewHolder userRow = graphicRow(list);
        swipe(userRow.graphicView);
        // Waits until both swiped rows are detached from the list, so the clicks below hit views
        // no longer shown; neither of them may start an activity.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && phoneRow.itemView.getParent() == null
                && userRow.itemView.getParent() == null);
        phoneRow.textMenu.performClick();
        userRow.graphicView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A new phone and a blank email bring the list back to three rows after a refresh; the
        // blank email's row is found by an empty contact text and must show an empty symbol, not a
        // first letter.
        introduce("phone", "555 0112");
        introduce("email", " ");
        activity.onRefresh();
        awaitRows(activity, 3);
        assertEquals("", textRow(list, "").textSymbol.getText().toString());
    }

    @Test
    public void sharedWithMeListsWhoSharedAndAnEmptyListSaysSo() throws Exception {
        // Left while loading and come back to: the list loads again.
        SharedWithMeActivity empty = Robolectric.buildActivity(SharedWithMeActivity.class).create().start()
                .postCreate(null).resume().pause().resume().get();
        // No account has shared with me, so after the pause and resume the empty-state view must
        // still end up visible.
        waitFor(() -> empty.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);

        // Switches the local session to the first account, whom me introduced, so its list holds
        // one row for me.
        aboutMe().clearUserData();
        aboutMe().saveUsername(them);
        aboutMe().saveAccessToken(theirToken);
        SharedWithMeActivity activity = Robolectric.buildActivity(SharedWithMeActivity.class).setup().get();
        RecyclerView list = awaitRows(activity, 1);
        ShareAdapter.GraphicViewHolder row = (ShareAdapter.GraphicViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Ann Lee", row.name.getText().toString());
        // Opening the row must pass the shared phone, the phoneShare value set in introduce, to
        // ProfileActivity.
        row.graphicView.performClick();
        Intent profile = nextActivity(activity);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("555 0110", profile.getStringExtra("phone"));
    }

    @Test
    public void theRowMenuHandsTheContactToTheApps() throws Exception {
        MySharesActivity activity = Robolectric.buildActivity(MySharesActivity.class).setup().get();
        RecyclerView list = awaitRows(activity, 3);
        ShareAdapter.TextViewHolder phoneRow = textRow(list, "555 0111");
        ShareAdapter.TextViewHolder emailRow = textRow(list, "rex@mail.example");
        // Each case holds the menu button to click, the menu item, the expected intent action, and
        // the intent's data as scheme:part, or null when the intent carries no data.
        Object[][] cases = {
                {phoneRow.textMenu, R.id.action_call, Intent.ACTION_DIAL, "tel:555 0111"},
                {phoneRow.textMenu, R.id.action_text, Intent.ACTION_SENDTO, "smsto:555 0111"},
                {emailRow.textMenu, R.id.action_send_email, Intent.ACTION_SENDTO, "mailto:rex@mail.example"},
                {emailRow.textMenu, R.id.action_add_to_contacts, ContactsContract.Intents.Insert.ACTION, null}};
        for (Object[] c : cases) {
            ((View) c[0]).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // The item must be shown for that row before it is invoked; performIdentifierAction
            // returns true only when the item was handled.
            assertTrue(menu.getMenu().findItem((int) c[1]).isVisible());
            assertTrue(menu.getMenu().performIdentifierAction((int) c[1], 0));
            Intent intent = nextActivity(activity);
            assertEquals(c[2], intent.getAction());
            assertEquals(c[3], intent.getData() == null ? null
                    : intent.getData().getScheme() + ":" + intent.getData().getSchemeSpecificPart());
        }
        // Email rows must hide the call item.
        emailRow.textMenu.performClick();
        assertTrue(!ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_call).isVisible());
    }

    @Test
    public void aFailedDeletePutsTheRowBackAndAnAuthFailureLogsOut() throws Exception {
        MySharesActivity activity = Robolectric.buildActivity(MySharesActivity.class).setup().get();
        RecyclerView list = awaitRows(activity, 3);
        Reply<BaseResponse> logout = new Reply<>();
        // Logs the account out on the server first, so the swipe's delete runs with a token the
        // server no longer accepts.
        aboutMe().execute(new LogoutRequest(me, aboutMe().getApiKey(), aboutMe().getAccessToken(), logout, logout));
        logout.await();

        swipe(textRow(list, "555 0111").textView);
        // The auth failure must send the user to AuthActivity, leave all three rows in place and
        // clear the local token.
        assertEquals(AuthActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        assertEquals(3, list.getAdapter().getItemCount());
        assertNull(aboutMe().getAccessToken());
    }

    /**
     * Adds an introduction from me: kind picks which of username, email or phone gets the contact,
     * and any other kind sets none of them. The same Reply is passed as both callbacks of the
     * request, and the test fails if the reply carries an error.
     */
    private void introduce(String kind, String contact) throws InterruptedException {
        IntroductionAddRequest.Data data = new IntroductionAddRequest.Data();
        if (kind.equals("user")) data.username = contact;
        if (kind.equals("email")) data.email = contact;
        if (kind.equals("phone")) data.phone = contact;
        data.phoneShare = "555 0110";
        Reply<IntroductionResponse> reply = new Reply<>();
        aboutMe().execute(new IntroductionAddRequest(me, data, aboutMe().getApiKey(), aboutMe().getAccessToken(), reply, reply));
        assertNull(reply.await().error);
    }

    /**
     * Fetches me's introductions from the server and returns the shared map, keyed by contact as
     * the containsKey check in the first test relies on. An interruption is rethrown unchecked, so
     * the method declares no checked exception and can sit inside a waitFor condition.
     */
    private java.util.Map<String, ?> shared() {
        Reply<IntroductionResponse> reply = new Reply<>();
        aboutMe().execute(new IntroductionRequest(me, aboutMe().getApiKey(), aboutMe().getAccessToken(), reply, reply));
        try {
            return reply.await().response.getResults().getShared();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the adapter holds the given count and as many row views are attached; the
     * adapter count alone can be reached before layout adds the children that textRow and
     * graphicRow scan.
     */
    private static RecyclerView awaitRows(ShareActivity activity, int rows) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list;
    }

    /**
     * Returns the attached text row whose contact text equals contact exactly; detached or
     * unattached rows are not found, and no match fails the test.
     */
    private static ShareAdapter.TextViewHolder textRow(RecyclerView list, String contact) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof ShareAdapter.TextViewHolder
                    && ((ShareAdapter.TextViewHolder) holder).textContact.getText().toString().equals(contact)) {
                return (ShareAdapter.TextViewHolder) holder;
            }
        }
        throw new AssertionError("no row for " + contact);
    }

    /**
     * Returns the first attached graphic row; setUp adds one user contact, so there is one such
     * row while it is attached.
     */
    private static ShareAdapter.GraphicViewHolder graphicRow(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof ShareAdapter.GraphicViewHolder) {
                return (ShareAdapter.GraphicViewHolder) holder;
            }
        }
        throw new AssertionError("no user row");
    }

    /**
     * Drives a rightward drag along the row at a fixed height: down at x 10, moves to 40% and then
     * 80% of the width, then up, each event 50 ms after the last. For a row 1000 pixels wide the
     * moves go to 400 and 800.
     */
    private static void swipe(View row) {
        long now = SystemClock.uptimeMillis();
        float end = row.getWidth() * 0.8f;
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, end / 2, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, end, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, end, 10, 0));
    }
}
