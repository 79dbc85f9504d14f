/*
 * FragmentPagerAdapter asks getItem for each page and keeps the fragment it returns in the
 * FragmentManager. Each page's arguments carry only a layout resource id, and Page inflates that
 * layout. Position 0 gives auth_page_1 and position 2 gives auth_page_3.
 */
package me.about.intro.auth;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.about.intro.R;

/**
 * The three walkthrough pages of AuthActivity.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    private static final int[] PAGES = {R.layout.auth_page_1, R.layout.auth_page_2, R.layout.auth_page_3};

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment page = new Page();
        Bundle args = new Bundle();
        // The id goes in the arguments, not in a field, so it comes back when the system recreates
        // the fragment through its no-argument constructor.
        args.putInt("layout", PAGES[position]);
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return PAGES.length;
    }

    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(getArguments().getInt("layout"), container, false);
        }
    }
}
