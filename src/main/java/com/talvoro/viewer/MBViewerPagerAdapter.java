/*
 * Maps data-source pages onto ViewPager positions in reverse order, so position 0 holds the
 * highest page. In single mode with 10 pages, page 0 sits at position 9 and position 0 shows page
 * 9. In double-sided mode each item covers two pages: 5 pages give (5+1)/2 = 3 items,
 * toPagePosition(0) = (3-0-1)*2 = 4, and toAdapterPosition(3) = 3-1-1 = 1.
 */
package com.talvoro.viewer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class MBViewerPagerAdapter extends FragmentStatePagerAdapter {
    private final MBViewerDataSource dataSource;
    private boolean doubleSided;

    public MBViewerPagerAdapter(FragmentManager fragmentManager, MBViewerDataSource dataSource, boolean doubleSided) {
        super(fragmentManager);
        this.dataSource = dataSource;
        this.doubleSided = doubleSided;
    }

    @Override
    public Fragment getItem(int position) {
        return getDataSource().createFragment(toPagePosition(position), doubleSided);
    }

    @Override
    public int getCount() {
        return doubleSided ? (getDataSource().getCount() + 1) / 2 : getDataSource().getCount();
    }

    public int toPagePosition(int position) {
        return doubleSided ? (getCount() - position - 1) * 2 :
                getCount() - position - 1;
    }

    public int toAdapterPosition(int page) {
        return doubleSided ? getCount() - (page / 2) - 1 :
                getCount() - page - 1;
    }

    public boolean isLastPosition(int position) {
        return position == 0;
    }

    /**
     * Clamps at the last item, just as previousPosition clamps at 0.
     */
    public int nextPosition(int position) {
        return getCount() - 1 > position ? ++position : position;
    }

    public int previousPosition(int position) {
        return position > 0 ? --position : 0;
    }

    public MBViewerDataSource getDataSource() {
        return dataSource;
    }
}
