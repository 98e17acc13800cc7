/*
 * Supplies the two pages of a view pager. Position 0 is a recommendation fragment and position 1
 * is a ranking fragment, with the page count and titles taken from Consts.titles.
 */
package com.talvoro.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talvoro.fragments.BaseFragment;
import com.talvoro.fragments.RankingPagerFragment;
import com.talvoro.fragments.RecommendPagerFragment;

public class StorePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * These hold the most recently created page of each kind. They are null until the pager first
     * requests that position, and each getItem call replaces them.
     */
    public RecommendPagerFragment recommendFragment;
    public RankingPagerFragment rankingFragment;

    public static class Consts {
        public static final String[] titles = {"オススメ", "ランキング"};
    }

    public StorePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 returns null.
        BaseFragment item = null;
        if (position  == 0) {
            recommendFragment = RecommendPagerFragment.newInstance();
            item = recommendFragment;

        } else if(position  == 1){
            rankingFragment = RankingPagerFragment.newInstance();
            item = rankingFragment;
        }

        return item;
    }
    @Override
    public int getCount() {
        // The count is the titles length, 2, so the pager only requests positions 0 and 1.
        return Consts.titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position indexes titles directly, in the same order getItem uses.
        return Consts.titles[position];
    }
}
