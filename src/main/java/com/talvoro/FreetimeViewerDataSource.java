/*
 * Extends the directory-backed book data source with trailing pages appended after the book's own.
 * A preroll ad page is added unless the book is ad-free, and a closing page is chosen by whether
 * ranking is enabled.
 */
package com.talvoro;

import android.support.v4.app.Fragment;

import com.talvoro.item.BookItem;
import com.talvoro.viewer.ZbookDataSource;

import java.io.File;
import java.util.List;

/**
 * 地雷書籍のStreamingViewer用アダプター
 */
public class FreetimeViewerDataSource extends ZbookDataSource {

    private final BookItem book;

    public FreetimeViewerDataSource(final BookItem item, File baseDir, List<String> files) {
        super(baseDir, files);
        book = item;
    }

    @Override
    public int getCount() {
        // For example, 30 pages from the parent give 32 with the ad and 31 without it.
        return isPrerollEnabled() ? super.getCount() + 2 : super.getCount() + 1;
    }

    @Override
    public Fragment createFragment(int i, boolean doubleSided) {
        Fragment f;
        // The closing page is always the last index. With the ad, the index before it shows the
        // ad, and every lower index is delegated to the parent.
        if (i == getCount() - 1) {
            f = book.rankingEnabled ?
                    LastPageRankingFragment.newInstance(book) :
                    LastPageFragment.newInstance(book);
        } else if (i == getCount() - 2 && isPrerollEnabled()) {
            f = PrerollAdFragment.newInstance();
        } else {
            f = super.createFragment(i, doubleSided);
        }
        return f;
    }

    private boolean isPrerollEnabled() {
        return !book.adFree;
    }
}
