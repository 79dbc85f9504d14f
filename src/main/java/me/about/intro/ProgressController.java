/*
 * Drives a progress overlay. Showing it fades the layout in and starts a repeating pulse on the
 * child view with the platform progress id. Each pulse grows that view from zero to full size
 * while it fades out over one second, then starts again. Hiding fades the layout out, and the loop
 * stops at the end of the current pulse. Setting a callback makes the loop stop at the next pulse
 * end and call the callback once instead of restarting.
 */
package me.about.intro;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class ProgressController {
    private View progressLayout;
    private View progressView;

    private boolean progressShown;
    /**
     * While true, the next pulse end stops the loop and notifies the callback instead of
     * restarting. It is cleared by showProgress and again once it has fired.
     */
    private boolean notifyOnAnimationCycleEnd;

    private AnimationCallback animationCallback;

    public ProgressController(View progressLayout) {
        this.progressLayout = progressLayout;
        this.progressView = progressLayout.findViewById(android.R.id.progress);
    }

    public void showProgress() {
        progressShown = true;
        // This resets any pending notification, so a callback set before showProgress never fires.
        // Set it after showing to end the loop.
        notifyOnAnimationCycleEnd = false;

        Animation animationIn = AnimationUtils.loadAnimation(progressLayout.getContext(), android.R.anim.fade_in);
        progressLayout.setVisibility(View.VISIBLE);
        progressLayout.startAnimation(animationIn);

        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        animate(interpolator);
    }

    public void hideProgress() {
        // Hiding twice is harmless, because the second call finds the flag already cleared.
        if (progressShown) {
            Animation animationOut = AnimationUtils.loadAnimation(progressLayout.getContext(), android.R.anim.fade_out);
            progressLayout.setVisibility(View.GONE);
            progressLayout.startAnimation(animationOut);

            // Clearing the flag makes the running pulse's end action skip the restart, so the loop
            // ends within one more second.
            progressShown = false;
        }
    }

    public void setAnimationCallback(AnimationCallback callback) {
        this.animationCallback = callback;
        this.notifyOnAnimationCycleEnd = true;
    }

    private void animate(final Interpolator interpolator) {
        // Each cycle restarts from a fully opaque view at scale zero.
        progressView.setAlpha(1f);
        progressView.setScaleX(0f);
        progressView.setScaleY(0f);
        progressView.animate()
                .setInterpolator(interpolator)
                .setDuration(1000L)
                .alpha(0f)
                .scaleX(1f)
                .scaleY(1f)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Order of checks at each pulse end: if hidden, do nothing. If a
                        // notification is pending, clear it and call the callback once. Otherwise,
                        // start the next pulse with the same interpolator.
                        if (progressShown) {
                            if (notifyOnAnimationCycleEnd) {
                                notifyOnAnimationCycleEnd = false;

                                if (animationCallback != null) {
                                    animationCallback.onAnimationCycleEnd();
                                }
                            } else {
                                animate(interpolator);
                            }
                        }
                    }
                })
                .start();
    }

    public static interface AnimationCallback {

        void onAnimationCycleEnd();

    }
}
