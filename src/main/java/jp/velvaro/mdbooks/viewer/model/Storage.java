/*
 * Per-book persistence that the viewer reads and writes. The bookmark methods take any
 * PageLocator, and isMarkable lets an implementation turn bookmarking off, as the trial storage
 * does by returning false.
 */
package jp.velvaro.mdbooks.viewer.model;

import java.util.ArrayList;

/**
 * What the viewer keeps for a book: cache data, the last page, bookmarks and highlights.
 */
public interface Storage {

    String getCacheData();

    void setCacheData(String data);

    PageLocator getLastPage();

    void setLastPage(PageLocator page);

    ArrayList<? extends Bookmark> getBookmarks();

    boolean hasBookmark(PageLocator page);

    void addBookmark(PageLocator page);

    void removeBookmark(PageLocator page);

    ArrayList<? extends Highlight> getHighlights();

    void addHighlight(Highlight highlight);

    void removeHighlight(Highlight highlight);

    boolean isMarkable();
}
