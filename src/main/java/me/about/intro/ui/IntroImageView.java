/*
 * An ImageView subclass with no added behaviour: each constructor forwards to the matching
 * ImageView constructor, and setImageDrawable only calls the parent.
 */
package me.about.intro.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class IntroImageView extends ImageView {
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    public IntroImageView(Context context) {
        super(context);
    }

    public IntroImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntroImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The four-argument ImageView constructor exists only from Lollipop on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IntroImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

}
