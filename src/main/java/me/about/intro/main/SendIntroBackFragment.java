/*
 * Starts the card-leaving animation as soon as its view is made, and reports to the host activity
 * when the animation ends. The host must implement Listener: onAttach casts the activity, which
 * throws ClassCastException otherwise. The fragment shows and handles nothing else.
 */
package me.about.intro.main;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import me.about.intro.R;
import me.about.intro.util.SimpleAnimationListener;

/**
 * The back of the intro card, shown once the intro is handed on; it flies off, then tells the
 * activity.
 */
public class SendIntroBackFragment extends Fragment {

    public interface Listener {
        void onSendAnimationEnd();
    }

    private Listener listener;

    public static SendIntroBackFragment newInstance() {
        return new SendIntroBackFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (Listener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_intro_back, container, false);
        // slide_out_top runs on the fragment's root view. The listener set below is the only way
        // the host learns that the card has gone.
        Animation send = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
        send.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // This runs once each time the animation ends; the host decides what happens next.
                listener.onSendAnimationEnd();
            }
        });
        view.startAnimation(send);
        return view;
    }
}
