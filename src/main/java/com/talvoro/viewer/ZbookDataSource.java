/*
 * Pages come from one archive file and an ordered list of entry names, one name per page. A
 * double-sided fragment gets the entry at position and the one after it, with the latter passed
 * first, or null when position is the last page; with 5 names, position 4 pairs with null.
 */
package com.talvoro.viewer;

import android.support.v4.app.Fragment;

import java.io.File;
import java.util.List;

public class ZbookDataSource extends MBViewerDataSource {
    private File file;
    private List<String> pageNames;

    public ZbookDataSource(File file, List<String> pageNames) {
        this.file = file;
        this.pageNames = pageNames;
    }

    @Override
    public int getCount() {
        return pageNames.size();
    }

    @Override
    public Fragment createFragment(int position, boolean doubleSided) {
        MBAbstractViewerPageFragment fragment = null;

        if (doubleSided) {
            String currentPageName = pageNames.get(position);
            String secondPageName = position + 1 < getCount() ? pageNames.get(position + 1) : null;
            fragment = DoubleSidedZbookImageViewFragment.newInstance(file, secondPageName, currentPageName);
        } else {
            fragment = ZbookImageViewFragment.newInstance(
                    file,
                    pageNames.get(position)
            );
        }

        return fragment;
    }
}
