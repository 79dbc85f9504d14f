package me.about.intro.util;

import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import me.about.intro.R;

public class ActivityHelper
{
    /**
     * Makes the status bar translucent and pads the toolbar,
     * if present, by the status bar height.
     *
     * @param activity The activity.
     */
    public static void transparentStatusBar(Activity activity)
    {
        // The translucent status bar exists from KitKat on. Older versions leave the window and
        // padding untouched.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Make the status bar translucent.
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // Set the padding on the toolbar.
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            if(toolbar != null)
            {
                // Content now draws under the status bar, so a top padding of its height keeps the
                // toolbar below it. Padding on the other three sides is reset to 0.
                toolbar.setPadding(0,
                        AndroidUtil.getStatusBarHeight(activity),
                        0,
                        0);
            }
        }
    }

    /**
     * Pads each given view instead of the toolbar, skipping null entries. The toolbar itself is
     * not padded here.
     */
    public static void transparentStatusBar(Activity activity, View... clearViews)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Make the status bar translucent.
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            for(View clearView : clearViews)
            {
                if(clearView != null)
                {
                    clearView.setPadding(0,
                            AndroidUtil.getStatusBarHeight(activity),
                            0,
                            0);
                }
            }
        }
    }
}
