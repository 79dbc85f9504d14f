/*
 * A fragment with no behaviour of its own, created through newInstance.
 */
package me.about.intro.main;

import android.app.Fragment;

public class StubFragment extends Fragment {

    public static StubFragment newInstance () {

        return new StubFragment();
    }
}
