/*
 * A span that measures and draws its text with a typeface loaded from the app assets, with
 * subpixel text positioning turned on. The typeface is loaded once, in the constructor, and both
 * measuring and drawing use it.
 */
package me.about.intro.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets a typeface loaded from the app's assets, e.g. "proximanovareg.ttf".
 */
public class TypefaceSpan extends MetricAffectingSpan
{
    private final Typeface typeface;

    public TypefaceSpan(Context context, String typefaceName)
    {
        typeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
    }

    @Override
    public void updateMeasureState(TextPaint p)
    {
        apply(p);
    }

    @Override
    public void updateDrawState(TextPaint tp)
    {
        apply(tp);
    }

    private void apply(Paint paint)
    {
        paint.setTypeface(typeface);
        // The flag is ORed in, so the paint's other flags are kept.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
