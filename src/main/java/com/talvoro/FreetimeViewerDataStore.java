/*
 * Translates between the viewer's 0-origin page index and the book's 1-origin saved last page,
 * keeping the base class's saved-page value in step with the book.
 */
package com.talvoro;

import android.content.Context;

import com.talvoro.item.BookItem;
import com.talvoro.viewer.MBViewerDataStore;

/**
 * 地雷書籍のViewer用データストア
 */
public class FreetimeViewerDataStore extends MBViewerDataStore {

    private final BookItem book;

    public FreetimeViewerDataStore(final BookItem book) {
        this.book = book;
    }

    @Override
    public int loadSavedPage(final Context ctx) {
        // A stored page 5 becomes index 4, which is both recorded in the base class and returned.
        setSavedPage(book.getLastPage(ctx) - 1);
        return getSavedPage();
    }

    @Override
    public void saveSavedPage(final Context ctx, final int page) {
        setSavedPage(page);
        // ViewPagerはpageが0オリジンなので1オリジンに変換する
        book.saveLastPage(ctx, getSavedPage() + 1);
    }
}
