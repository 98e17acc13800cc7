package com.talvoro.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talvoro.fragments.BaseFragment;
import com.talvoro.fragments.TrialPagerFragment;
import com.talvoro.utils.LogUtils;

/**
 * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
 * one of the purchase history tabs.
 */
public class PurchaseHistoryPagerAdapter extends FragmentStatePagerAdapter {
    public PurchaseHistoryPagerAdapter( FragmentManager fm ) {
        super( fm );
    }

    // StorePurchaseHistoryPagerFragment once the store purchase history is in the build.
    public BaseFragment storeFragment;
    public TrialPagerFragment trialFragment;

    /**
     * The titles also set the page count. Index 0 is the trial tab and index 1 the store tab,
     * matching getItem.
     */
    public static class Consts {
        public static final String[] titles = {"試し読み", "ストア"};
    }

    @Override
    public Fragment getItem( int position ) {
        // getItem is called to instantiate the fragment for the given page.

        LogUtils.log( "StorePagerAdapter", "=== entering getItem()" );

        // Positions other than 0 and 1 return null, so titles must stay at two entries.
        BaseFragment fragment = null;
        if( position == 0 ) {
            // The fragment is also kept in a public field. getItem may run again after a page is
            // destroyed, and that replaces the reference.
            fragment = trialFragment = TrialPagerFragment.newInstance();
        }
        else if( position == 1 ) {
            // The store page: StorePurchaseHistoryPagerFragment.newInstance() once it is in the build.
            fragment = storeFragment = new BaseFragment();
        }

        LogUtils.log( "StorePagerAdapter", "--- leaving getItem()" );

        return fragment;
    }

    @Override
    public int getCount() {
        return Consts.titles.length;
    }

    @Override
    public CharSequence getPageTitle( int position ) {
        return Consts.titles[position];
    }

}
