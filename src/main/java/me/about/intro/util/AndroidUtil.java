/*
 * Display helpers. toPixels scales dp by the screen density and truncates, so 10 dp at density 1.5
 * gives 15 px and 1 dp gives 1 px. getStatusBarHeight looks up the system dimen by name.
 */
package me.about.intro.util;

import android.content.Context;
import android.util.TypedValue;

public class AndroidUtil
{
    public static int toPixels(Context context, float dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * 0 when the system names no status bar height.
     */
    public static int getStatusBarHeight(Context context)
    {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
