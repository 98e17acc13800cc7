/*
 * Supplies a PageViewerFragment in which every override is empty or returns a fixed value, so it
 * shows no page and reports no position. Callers get false for navigation and image loading, null
 * for the table of contents, title and locator, and zero for the current page.
 */
package jp.velvaro.mdbooks.viewer.publus;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.fragment.PageViewerFragment;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

/**
 * 何も行わない {@link PageViewerFragment} の実装
 */
public class PageFragment extends PageViewerFragment {
    @Override
    public void open(Context context, ContentReader reader, PageLocator locator, String cacheData) {

    }

    @Override
    public void setListener(PageViewer.Listener listener) {

    }

    @Override
    public void goToPage(long pageNumber, boolean animated) {

    }

    @Override
    public void goToLocator(PageLocator locator, boolean animated) {

    }

    @Override
    public void setDisplayEnabled(boolean enabled) {

    }

    @Override
    public boolean loadImage(ImageView imageView, PageLocator locator) {
        return false;
    }

    @Override
    public void moveToPage(long pageNumber, boolean animated) {

    }

    @Override
    public boolean hasPrevious() {
        return false;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public ArrayList<PageLocator> getToc() {
        // Returns null rather than an empty list, so callers that iterate the table of contents
        // must check for null first.
        return null;
    }

    @Override
    public long getCurrentPage() {
        return 0;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public PageLocator getCurrentLocator() {
        return null;
    }
}
