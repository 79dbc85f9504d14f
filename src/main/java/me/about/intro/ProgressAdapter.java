/*
 * Contract for showing, hiding and querying a progress indicator, including a hide that takes a
 * bitmap and an end action.
 */
package me.about.intro;

import android.graphics.Bitmap;

public interface ProgressAdapter {

    void showProgress();

    void hideProgress();

    void hideProgressWithUserPicAnim(Bitmap bitmap, Runnable endAction);

    boolean isProgressShown();

}
