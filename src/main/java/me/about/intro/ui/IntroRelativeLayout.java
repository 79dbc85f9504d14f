/*
 * A RelativeLayout that passes each touch event reaching its own onTouchEvent to an optional
 * listener before normal handling. Such events are the touches no child consumed. Set the listener
 * with setListener; with no listener set, touches are handled only by the layout itself.
 */
package me.about.intro.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class IntroRelativeLayout extends RelativeLayout {

    public static interface Listener {
        void onTouchBackground(MotionEvent event);
    }

    private Listener listener;

    public IntroRelativeLayout(Context context) {
        super(context);
    }

    public IntroRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntroRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IntroRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener returns nothing, so it cannot consume the event; the parent class result is
        // always returned.
        if (listener != null) {
            listener.onTouchBackground(event);
        }
        return super.onTouchEvent(event);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
