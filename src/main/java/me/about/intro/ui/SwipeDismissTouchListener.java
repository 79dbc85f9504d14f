/*
 * Tracks one horizontal drag on a view. ACTION_DOWN records where the finger starts. ACTION_MOVE
 * turns into a swipe once the finger passes the touch slop and canDismiss allows it. ACTION_UP
 * either finishes the dismissal or snaps the view back. downX and swiping carry state from one
 * event to the next, so the listener follows one gesture at a time. onDismiss runs only after the
 * exit animation has ended.
 */
package me.about.intro.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a horizontal swipe dismiss a view: a swipe past a third of its width slides it out and
 * fades it, then reports it; a shorter one slides it back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private static final long ANIMATION_TIME = 200;

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final int slop;

    private float downX;
    private boolean swiping;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
        // The slop is in pixels for this display; smaller moves do not start a swipe.
        this.slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                swiping = false;
                // Returning false leaves the down event to the view itself, so a tap can still
                // register as a click.
                return false;

            case MotionEvent.ACTION_MOVE: {
                float deltaX = event.getRawX() - downX;
                if (!swiping && Math.abs(deltaX) > slop && callbacks.canDismiss(token)) {
                    swiping = true;
                    // This stops a parent, such as a scrolling list, from taking over the gesture
                    // while the view is dragged.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                    // The view fades with distance: if the width is 300 px, a drag of 150 px gives
                    // alpha 0.5. Math.max(1, width) avoids dividing by zero before layout.
                    view.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / Math.max(1, view.getWidth())));
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (!swiping) {
                    return false;
                }
                float deltaX = event.getRawX() - downX;
                swiping = false;
                // The threshold is a third of the width. With a 300 px view, a release at 101 px
                // dismisses it and a release at 100 px snaps it back.
                if (Math.abs(deltaX) > view.getWidth() / 3f) {
                    // signum keeps the direction, so the view leaves on the side it was dragged
                    // toward.
                    view.animate().translationX(Math.signum(deltaX) * view.getWidth()).alpha(0)
                            .setDuration(ANIMATION_TIME).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The listener is cleared so that later animations on the same
                                    // view do not call onDismiss again.
                                    view.animate().setListener(null);
                                    callbacks.onDismiss(view, token);
                                }
                            });
                } else {
                    // setListener(null) keeps a snap-back from running a dismiss listener left
                    // from an earlier animation.
                    view.animate().translationX(0).alpha(1).setDuration(ANIMATION_TIME).setListener(null);
                }
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is treated like a short release, and the view returns to
                // place.
                if (swiping) {
                    swiping = false;
                    view.animate().translationX(0).alpha(1).setDuration(ANIMATION_TIME).setListener(null);
                }
                return false;
        }
        return false;
    }
}
