/*
 * Turns a failed Volley request into feedback on the given activity. Connection, network and
 * server errors each show a dialog with their own message. An authentication failure clears the
 * stored session and replaces the activity with AuthActivity. Any other error shows its own
 * message text, and a null activity is only reported to Crashlytics.
 */
package me.about.intro.main;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import me.about.api.AboutMe;
import me.about.intro.AuthActivity;
import me.about.intro.IntroDialogFragment;
import me.about.intro.R;

public class ErrorHandler {

    public static void handleError(Activity activity, VolleyError error) {
        if (activity == null) {
            Crashlytics.logException(new IllegalArgumentException("activity is null"));
        } else if (error instanceof NoConnectionError) {
            final IntroDialogFragment introDialogFragment = IntroDialogFragment.newInstance(R.string.app_name, R.string.connection_error);
            introDialogFragment.show(activity.getFragmentManager());
        } else if (error instanceof NetworkError) {
            final IntroDialogFragment introDialogFragment = IntroDialogFragment.newInstance(R.string.app_name, R.string.network_error);
            introDialogFragment.show(activity.getFragmentManager());
        } else if (error instanceof ServerError) {
            final IntroDialogFragment introDialogFragment = IntroDialogFragment.newInstance(R.string.app_name, R.string.server_error);
            introDialogFragment.show(activity.getFragmentManager());
        } else if (error instanceof AuthFailureError) {
            // The session is logged out and cleared before AuthActivity starts; finish then closes
            // the activity that hit the error.
            AboutMe.getInstance(activity).logout();
            AboutMe.getInstance(activity).clearUserData();
            activity.startActivity(new Intent(activity, AuthActivity.class));
            activity.finish();
        } else {
            final IntroDialogFragment introDialogFragment = IntroDialogFragment.newInstance(R.string.app_name, error.getMessage());
            introDialogFragment.show(activity.getFragmentManager());
        }
    }
}
