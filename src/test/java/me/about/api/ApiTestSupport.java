package me.about.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.concurrent.atomic.AtomicInteger;

import me.about.api.model.CreateResponse;
import me.about.intro.IntroDialogFragment;
import me.about.api.model.RegResponse;
import server.ApiServer;

/**
 * Starts the API replacement server once for the whole run and points Constants.ENDPOINT at it
 * (before Constants is first read), gives each test a fresh AboutMe, and waits for replies.
 */
public final class ApiTestSupport {

    private static final AtomicInteger names = new AtomicInteger();

    private ApiTestSupport() {
    }

    /** Call from @Before: starts the server if none runs, and drops the AboutMe of an earlier test. */
    public static void setUp() throws Exception {
        synchronized (System.class) {
            if (System.getProperty("api.endpoint") == null) {
                System.setProperty("api.endpoint", new ApiServer(0).getEndpoint());
            }
        }
        Field field = AboutMe.class.getDeclaredField("instance");
        field.setAccessible(true);
        AboutMe old = (AboutMe) field.get(null);
        if (old != null) {
            Field queue = AboutMe.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            ((RequestQueue) queue.get(old)).stop();
            field.set(null, null);
        }
    }

    public static AboutMe aboutMe() {
        return AboutMe.getInstance(RuntimeEnvironment.getApplication());
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A name no other test uses, e.g. "user7". */
    public static String unique(String stem) {
        return stem + names.incrementAndGet();
    }

    /** Collects one reply or error. */
    public static class Reply<T> implements AboutMe.Callback<T> {
        public T response;
        public VolleyError error;
        private boolean done;

        @Override
        public void onResponse(T response) {
            this.response = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
            done = true;
        }

        /** Runs the main looper until the reply came, and returns this. */
        public Reply<T> await() throws InterruptedException {
            waitFor(() -> done);
            return this;
        }
    }

    /** Runs the main looper, moving its clock on, until the condition holds (15 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Waits until the activity starts another one, and returns its intent. */
    public static Intent nextActivity(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The message of the IntroDialogFragment the activity shows, or null when none shows. */
    public static String dialogMessage(Activity activity) {
        activity.getFragmentManager().executePendingTransactions();
        Fragment dialog = activity.getFragmentManager().findFragmentByTag(IntroDialogFragment.TAG);
        if (dialog == null) {
            return null;
        }
        Bundle args = dialog.getArguments();
        return args.containsKey("message") ? args.getString("message") : activity.getString(args.getInt("messageResId"));
    }

    /** Registers, then creates a user with a password and the given email and phone. */
    public static String signUp(String email, String phone) throws InterruptedException {
        Reply<RegResponse> registered = new Reply<>();
        aboutMe().register("android_phone", "YOUR_CLIENT_SECRET", registered, null);
        registered.await();
        CreateRequest.Data data = new CreateRequest.Data();
        data.username = unique("user");
        data.email = email;
        data.phone = phone;
        data.password = "secret";
        data.firstName = "Ann";
        data.lastName = "Lee";
        Reply<CreateResponse> reply = new Reply<>();
        aboutMe().create(data, reply, null);
        if (reply.await().error != null) {
            throw new AssertionError(reply.error);
        }
        return data.username;
    }
}
