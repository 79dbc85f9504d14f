/*
 * Builds a Spannable from a string resource with a TypefaceSpan using "proximanovareg.ttf", set
 * over the whole text from 0 to its length.
 */
package me.about.intro.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import me.about.intro.util.TypefaceSpan;

public class SpannableUtil
{
    public static Spannable proximaFromRes(Context context, int resId)
    {
        SpannableString spannableString = new SpannableString(context.getString(resId));
        spannableString.setSpan(new TypefaceSpan(context, "proximanovareg.ttf"),
                0,
                spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }
}
