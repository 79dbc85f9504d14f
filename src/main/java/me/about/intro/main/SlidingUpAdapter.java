/*
 * Operations for driving a sliding-up panel: drag view, expanded state, enabling, expanding and
 * collapsing.
 */
package me.about.intro.main;

import android.view.View;

public interface SlidingUpAdapter {

    void setDragView (View dragView);

    boolean isPanelExpanded ();

    void setSlidingEnabled (boolean enabled);

    void expandPanel ();

    void collapsePanel ();
}
