/*
 * Holds the current page index and the orientation and spread settings, and derives the spread
 * flags that the page views read. It stores the spread choice separately for portrait and
 * landscape in private SharedPreferences. A listener hears page and spread changes; it must be set
 * before setPageIndex or setPageSpread changes a value, since both call it without a null check.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.content.SharedPreferences;

class PageState {
    interface Listener {
        void onPageChanged(int pageIndex);
        void onSpreadChanged(boolean spread);
    }

    private SharedPreferences preferences;

    private int pageIndex;
    private Listener listener;

    private boolean portraitFlag;
    private boolean leftToRight;

    private boolean isPortrait;
    private boolean pageSpread;

    private boolean spreadEnabled;
    private boolean spreadCentered;
    private boolean spreadDual;
    private boolean spreadSingle;
    private boolean scrolling;

    PageState(Context context) {
        preferences = context.getSharedPreferences("MDBViewerOMF", Context.MODE_PRIVATE);
    }

    private void savePortraitSpread(boolean spread) {
        preferences.edit().putBoolean("PortraitPageSpread", spread).apply();
    }

    private void saveLandscapeSpread(boolean spread) {
        preferences.edit().putBoolean("LandscapePageSpread", spread).apply();
    }

    /**
     * Must run after any change to isPortrait, pageSpread or leftToRight. setLeftToRight does not
     * call it, so a new flag reaches spreadCentered only on the next orientation or spread change.
     * Dual holds when pageSpread equals isPortrait: portrait with spread, or landscape without.
     */
    private void updateSpreadFlags() {
        // Spread is disabled only in landscape without spread. spreadSingle means portrait without
        // spread, and spreadCentered also needs right-to-left order.
        spreadEnabled = isPortrait || pageSpread;
        spreadCentered = spreadEnabled && !leftToRight;
        spreadDual = !pageSpread ^ isPortrait;
        spreadSingle = isPortrait && !pageSpread;
    }

    private boolean loadPortraitSpread() {
        return preferences.getBoolean("PortraitPageSpread", false);
    }

    private boolean loadLandscapeSpread() {
        // With nothing stored, landscape defaults to spread and portrait defaults to no spread.
        return preferences.getBoolean("LandscapePageSpread", true);
    }

    int getPageIndex() {
        return pageIndex;
    }

    void setPageIndex(int index) {
        // Notifies only on a real change. The index starts at 0, so a first call with 0 sends
        // nothing.
        if (pageIndex != index) {
            pageIndex = index;
            listener.onPageChanged(index);
        }
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void setPortraitFlag(boolean portraitFlag) {
        this.portraitFlag = portraitFlag;
    }

    void setLeftToRight(boolean leftToRight) {
        this.leftToRight = leftToRight;
    }

    boolean isPortraitFlag() {
        return portraitFlag;
    }

    void setPortrait(boolean portrait) {
        isPortrait = portrait;
        // isPortrait is set first, so any save in setPageSpread goes under the new orientation.
        // updateSpreadFlags runs again below because setPageSpread skips everything when the
        // loaded value equals the current one.
        setPageSpread(portrait ? loadPortraitSpread() : loadLandscapeSpread());
        updateSpreadFlags();
    }

    boolean isPortrait() {
        return isPortrait;
    }

    void setPageSpread(boolean pageSpread) {
        if (this.pageSpread != pageSpread) {
            this.pageSpread = pageSpread;
            // Saves under whichever orientation is current at the time of the call.
            if (isPortrait) {
                savePortraitSpread(pageSpread);
            } else {
                saveLandscapeSpread(pageSpread);
            }
            updateSpreadFlags();
            listener.onSpreadChanged(pageSpread);
        }
    }

    boolean isPageSpread() {
        return pageSpread;
    }

    boolean isSpreadEnabled() {
        return spreadEnabled;
    }

    boolean isSpreadCentered() {
        return spreadCentered;
    }

    boolean isSpreadDual() {
        return spreadDual;
    }

    boolean isSpreadSingle() {
        return spreadSingle;
    }

    /**
     * Set while a jump of more than two pages scrolls.
     */
    void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    boolean isScrolling() {
        return scrolling;
    }

}
