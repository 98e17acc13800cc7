/*
 * Supplies the two free-section pages to a ViewPager: position 0 builds a FreeHomeFragment and
 * position 1 a FreeSeriesHomeFragment. Page titles and the page count both come from
 * Consts.titles.
 */
package com.talvoro.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talvoro.fragments.FreeHomeFragment;
import com.talvoro.fragments.FreePagerFragment;
import com.talvoro.fragments.FreeSeriesHomeFragment;

public class FreePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds whichever fragment getItem created most recently, which is not necessarily the page on
     * screen.
     */
    public FreePagerFragment currentFragment;

    public static class Consts {
        public static final String[] titles = {"全巻無料", "無料連載"};
    }

    public FreePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        FreePagerFragment fragment = null;
        if (position == 0) {
            currentFragment = FreeHomeFragment.newInstance();
            fragment = currentFragment;
        } else if (position == 1) {
            currentFragment = FreeSeriesHomeFragment.newInstance();
            fragment = currentFragment;
        }

        // Any position other than 0 or 1 returns null.
        return fragment;
    }

    @Override
    public int getCount() {
        return Consts.titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Consts.titles[position];
    }
}
