/*
 * Renders each string of the given array as a centred text view with a gray background and a
 * minimum height. The constructor's array replaces the built-in default list, and getCount follows
 * its length.
 */
package me.about.intro.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import me.about.intro.R;

/**
 * Shows each tag as a centered text view.
 */
public class ButtonAdapter extends BaseAdapter
{
    private Context mContext;
    private String[] mTags = {"Design", "Filmmaking", "Programming", "Jumping", "Standing Still", "Staring", "Verbing",
            "Art", "Lollipops", "Windsurfing", "camelCase", "TitleCase", "Mandelbrot", "Gin", "Coffee", "Stuff", "More Stuff", "Even More Stuff"};

    public ButtonAdapter(Context c, String[] tags)
    {
        mContext = c;
        mTags = tags;
    }

    @Override
    public int getCount()
    {
        return mTags.length;
    }

    @Override
    public Object getItem(int i)
    {
        return null;
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        TextView textView;
        // Reuses the recycled view as a TextView made by this adapter; each property is set again
        // below so that a reused view shows the current row.
        if(view == null)
        {
            textView = new TextView(mContext);
        }
        else
        {
            textView = (TextView) view;
        }

        textView.setText(mTags[i]);

        textView.setMinHeight(AndroidUtil.toPixels(mContext, 50f));

        textView.setBackgroundResource(R.drawable.textfield_default_intro_gray);
        textView.setGravity(Gravity.CENTER);

        return textView;
    }
}
