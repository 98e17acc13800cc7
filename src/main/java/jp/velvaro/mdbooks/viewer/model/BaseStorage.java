package jp.velvaro.mdbooks.viewer.model;

import java.util.ArrayList;

import proguard.annotation.Keep;

/**
 * Every getter here returns null, and hasBookmark and isMarkable return false. Callers must handle
 * a null bookmark list, highlight list, cache or last page unless a subclass overrides these
 * methods.
 */
@Keep // When minifying, keep this
public class BaseStorage implements Storage {

    @Override
    public String getCacheData() {
        // Implement me
        return null;
    }
    @Override
    public void setCacheData(String data) {
        // Implement me
    }

    @Override
    public PageLocator getLastPage() {
        // Implement me
        return null;
    }

    @Override
    public void setLastPage(PageLocator page) {
        // Implement me
    }

    @Override
    public ArrayList<? extends Bookmark> getBookmarks() {
        // Implement me
        return null;
    }

    @Override
    public boolean hasBookmark(PageLocator page) {
        // Implement me
        return false;
    }

    @Override
    public void addBookmark(PageLocator page) {
        // Implement me
    }

    @Override
    public void removeBookmark(PageLocator page) {
        // Implement me
    }

    @Override
    public ArrayList<? extends Highlight> getHighlights() {
        // Implement me
        return null;
    }

    @Override
    public void addHighlight(Highlight highlight) {
        // Implement me
    }

    @Override
    public void removeHighlight(Highlight highlight) {
        // Implement me
    }

    @Override
    public boolean isMarkable() {
        return false;
    }
}
