/*
 * Handles the result of the registration started by the Twitter button on the sign-up screen.
 * Either way it first hides that activity's progress overlay, then opens TwitterIntroActivity on
 * success or hands the error to the activity's shared error dialog.
 */
package me.about.intro.auth;

import android.content.Intent;

import com.android.volley.VolleyError;

import me.about.api.AboutMe;
import me.about.api.model.RegResponse;

class TwitterSignUpCallback implements AboutMe.Callback<RegResponse> {

    final SignUpActivity activity;

    TwitterSignUpCallback(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(RegResponse response) {
        SignUpActivity.getProgressController(activity).hideProgress();

        Intent intent = new Intent(activity, TwitterIntroActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        SignUpActivity.getProgressController(activity).hideProgress();

        SignUpActivity.processError(activity, error);
    }

}
