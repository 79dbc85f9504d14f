/*
 * Shows who the intro goes to and reports the user's choice. The newInstance methods put the type,
 * the text and, for a user, the image URL into the arguments. onCreateView reads them back and
 * shows the text. It loads the picture only for SendIntroActivity.TYPE_USER and hides the picture
 * view for any other type. Confirm and cancel go straight to the host activity, which must
 * implement Listener.
 */
package me.about.intro.main;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.about.intro.R;
import me.about.intro.ui.PicassoUtil;

/**
 * The front of the intro card: the person it goes to, a user's name and picture or the email or
 * phone, with confirm and cancel.
 */
public class SendIntroFrontFragment extends Fragment {

    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    private Listener listener;

    public static SendIntroFrontFragment newInstance(int type, String name, String imageUrl) {
        // This builds on the two-argument form and adds imageUrl to the same Bundle, which
        // getArguments returns right after setArguments.
        SendIntroFrontFragment fragment = newInstance(type, name);
        fragment.getArguments().putString("imageUrl", imageUrl);
        return fragment;
    }

    public static SendIntroFrontFragment newInstance(int type, String text) {
        SendIntroFrontFragment fragment = new SendIntroFrontFragment();
        Bundle args = new Bundle();
        // The values are kept in the arguments so they come back when the fragment is recreated.
        args.putInt("type", type);
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This throws ClassCastException when the host activity does not implement Listener.
        listener = (Listener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_intro_front, container, false);
        ((TextView) view.findViewById(R.id.display_name)).setText(getArguments().getString("text"));

        ImageView profileView = (ImageView) view.findViewById(R.id.profile_pic);
        // The same pixel size is used for width and height, so the picture is loaded as a square.
        int size = getResources().getDimensionPixelSize(R.dimen.send_intro_pic_size);
        // For any type other than TYPE_USER, the picture view is removed from the layout and
        // imageUrl is never read.
        if (getArguments().getInt("type") == SendIntroActivity.TYPE_USER) {
            PicassoUtil.load(getActivity(), getArguments().getString("imageUrl"), size, size, profileView);
        } else {
            profileView.setVisibility(View.GONE);
        }

        view.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm();
            }
        });
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
        return view;
    }
}
