/*
 * Alert dialog with an optional title, an optional message and a single OK button. The factory
 * methods accept each part either as a string or as a string resource id. They store only the
 * parts given, under separate bundle keys. onCreate resolves those keys into text, preferring a
 * stored string over a resource id. show(manager) adds the dialog under the class's own TAG.
 */
package me.about.intro;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

public class IntroDialogFragment extends DialogFragment {
    public static final String TAG = IntroDialogFragment.class.getSimpleName();

    /**
     * Sentinel for "no resource id". Factories leave such ids out of the bundle, and onCreate uses
     * this value as the default when reading ids back.
     */
    private static final int NO_ID = -1;

    private String title;
    private String message;

    public static IntroDialogFragment newInstance(int messageResId) {
        // Delegates to the two-id form with no title id, so only the message id is stored.
        return newInstance(NO_ID, messageResId);
    }

    public static IntroDialogFragment newInstance(String message) {
        // A null literal cannot be an int, so this call goes to the String, String form. That form
        // simply skips the title key.
        return newInstance(null, message);
    }

    public static IntroDialogFragment newInstance(int titleResId, int messageResId) {
        IntroDialogFragment fragment = new IntroDialogFragment();
        Bundle args = new Bundle();
        if (titleResId != NO_ID) {
            args.putInt("titleResId", titleResId);
        }
        if (messageResId != NO_ID) {
            args.putInt("messageResId", messageResId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public static IntroDialogFragment newInstance(int titleResId, String message) {
        IntroDialogFragment fragment = new IntroDialogFragment();
        Bundle args = new Bundle();
        if (titleResId != NO_ID) {
            args.putInt("titleResId", titleResId);
        }
        if (message != null) {
            args.putString("message", message);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public static IntroDialogFragment newInstance(String title, String message) {
        IntroDialogFragment fragment = new IntroDialogFragment();
        Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
        }
        if (message != null) {
            args.putString("message", message);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, title and message both stay null.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            message = getArguments().getString("message");

            // A title string wins over an id. For example, newInstance(R.string.a, R.string.b)
            // stores only ids, so both title and message come from getString here.
            if (title == null) {
                int titleResId = getArguments().getInt("titleResId", NO_ID);
                title = (titleResId != NO_ID ? getString(titleResId) : null);
            }

            if (message == null) {
                int messageResId = getArguments().getInt("messageResId", NO_ID);
                message = (messageResId != NO_ID ? getString(messageResId) : null);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passing null as the OK listener leaves only the button's default dismiss behaviour.
        return new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Uses the class TAG so callers need only pass the fragment manager.
     */
    public void show(FragmentManager manager) {
        super.show(manager, TAG);
    }
}
