/*
 * Backs the MD viewer's bookmark and last-page store for one book with t_bookmark rows keyed by
 * mddc_id. Every call reads the book's rows fresh through a new DBHelper and splits them by the
 * last flag. Rows with last set hold the reading position; the rest are bookmarks.
 */
package com.talvoro.models;

import com.talvoro.utils.DBHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.velvaro.mdbooks.viewer.model.BaseStorage;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

/**
 * The viewer's storage of a book in t_bookmark: its bookmarks, and the page last read as the row
 * with last set.
 */
public class BookStorage extends BaseStorage {

    private final String bookId;

    public BookStorage(String bookId) {
        this.bookId = bookId;
    }

    /**
     * Keeps DBHelper's row order; the last argument picks which of the two kinds is returned.
     */
    private ArrayList<Bookmark> getRows(boolean last) {
        ArrayList<Bookmark> rows = new ArrayList<>();
        for (Bookmark bookmark : new DBHelper().getBookmarks(bookId)) {
            if (bookmark.last == last) {
                rows.add(bookmark);
            }
        }
        return rows;
    }

    private Bookmark newRow(PageLocator page, boolean last) {
        Bookmark bookmark = new Bookmark();
        bookmark.mddc_id = bookId;
        bookmark.page_index = page.getPageIndex();
        bookmark.page_id = page.getPageId();
        bookmark.last = last;
        bookmark.created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        return bookmark;
    }

    @Override
    public PageLocator getLastPage() {
        ArrayList<Bookmark> rows = getRows(true);
        // Null when nothing was saved; otherwise the final row in DBHelper's order.
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    @Override
    public void setLastPage(PageLocator page) {
        DBHelper helper = new DBHelper();
        // Every earlier last-page row is deleted before the new one is inserted, so at most one
        // remains.
        for (Bookmark bookmark : getRows(true)) {
            helper.deleteBookmark(bookmark);
        }
        helper.insertBookmark(newRow(page, true));
    }

    @Override
    public ArrayList<Bookmark> getBookmarks() {
        return getRows(false);
    }

    @Override
    public boolean hasBookmark(PageLocator page) {
        for (Bookmark bookmark : getRows(false)) {
            // Rows without a page_index never match; pages are matched by index, not by page id.
            if (bookmark.page_index != null && bookmark.page_index.equals(page.getPageIndex())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addBookmark(PageLocator page) {
        // Goes through insertBookmarkIfAbsent rather than the plain insert that setLastPage uses.
        new DBHelper().insertBookmarkIfAbsent(newRow(page, false));
    }

    @Override
    public void removeBookmark(PageLocator page) {
        DBHelper helper = new DBHelper();
        // Removes every bookmark row with that page index, so duplicates go too.
        for (Bookmark bookmark : getRows(false)) {
            if (bookmark.page_index != null && bookmark.page_index.equals(page.getPageIndex())) {
                helper.deleteBookmark(bookmark);
            }
        }
    }

    @Override
    public boolean isMarkable() {
        return true;
    }
}
