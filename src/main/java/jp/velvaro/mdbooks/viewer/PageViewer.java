package jp.velvaro.mdbooks.viewer;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

/**
 * Interface for page viewers.
 */
public interface PageViewer {

    /**
     * Outcome passed to Listener.onParsed together with an exception argument. The viewer reports
     * one of these four values once parsing of the opened content ends, whether it completes,
     * fails or is cancelled. Listeners should handle every value, since each call carries exactly
     * one of them.
     */
    enum ParseResult {SUCCEEDED, FAILED, CANCELED, REFLOW}

    /**
     * Represents a listener to watch state and event in PageViewer.
     */
    interface Listener {
        /**
         * Report the parsing is finished.
         *
         * @param result parsing result
         * @param e      error, if any
         */
        void onParseFinished(ParseResult result, Exception e);

        /**
         * Report the user started to drag the pages.
         */
        void onUserInteraction();

        /**
         * Report the tap is detected on BookView.
         *
         * @param x horizontal tap position
         * @param y vertical tap position
         */
        void onTap(float x, float y);

        /**
         * Report the current page was changed.
         *
         * @param page current page index
         */
        void onPageChanged(long page);

        /**
         * Report the number of pages or of parsed pages was changed.
         *
         * @param total  page count
         * @param cached parsed page count
         */
        void onPageCountChanged(long total, long cached);

        /**
         * Report the last page is reached.
         */
        void onReachEnd();

        /**
         * Report the spread mode was changed.
         *
         * @param spread true if pages are shown in spreads, false otherwise.
         */
        void onSpreadChanged(boolean spread);
    }

    /**
     * Opens the specific content for the current page viewer.
     *
     * @param context context
     * @param reader  content reader
     * @param pal     page locator
     * @param cacheData cache data kept by the book's storage
     */
    void open(Context context, ContentReader reader, PageLocator pal, String cacheData);

    /**
     * Sets listener to receive event.
     *
     * @param listener event listener
     */
    void setListener(Listener listener);

    /**
     * @return page title
     */
    String getTitle();

    /**
     * @return TOC (table of contents)
     */
    ArrayList<PageLocator> getToc();

    /**
     * Displays the page for the specified page locator.
     *
     * @param pal page locator
     */
    void goToLocator(PageLocator pal, boolean animation);

    /**
     * Moves viewport position to the specified page.
     *
     * @param page     target page index
     * @param scroll   true to scroll, false to relocate
     */
    void goToPage(long page, boolean scroll);

    /**
     * Moves viewport position to the specified page.
     *
     * @param page     target page
     * @param animated true to scroll, false to relocate
     */
    void moveToPage(long page, boolean animated);

    /**
     * Gets current page locator.
     *
     * @return page locator
     */
    PageLocator getCurrentLocator();

    /**
     * Gets current page.
     *
     * @return page
     */
    long getCurrentPage();

    /**
     * Returns a value indicating whether there is a the next page.
     *
     * @return true if there is a the next page, false otherwise.
     */
    boolean hasNext();

    /**
     * Returns a value indicating whether there is a the previous page.
     *
     * @return true if there is a the previous page, false otherwise.
     */
    boolean hasPrevious();

    /**
     * Sets whether the display is enabled.
     *
     * @param enabled true if enabled, false otherwise.
     */
    void setDisplayEnabled(boolean enabled);

    /**
     * Loads thumbnail image for the specific page to image view.
     *
     * @param imageView image view
     * @param pal       page locator
     * @return true if thumbnail is loaded, false otherwise.
     */
    boolean loadImage(ImageView imageView, PageLocator pal);
}
