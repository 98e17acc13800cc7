package jp.velvaro.mdbooks.viewer;

import java.util.List;

import jp.velvaro.mdbooks.viewer.model.Highlight;

/**
 * Interface for text viewers.
 */
public interface TextViewer extends PageViewer {

    /**
     * Represents a listener to watch state and event in TextViewer.
     */
    interface Listener extends PageViewer.Listener {
    }

    /**
     * Searches the specified text.
     *
     * @param text text to be searched
     */
    void search(String text);

    /**
     * Sets text selectable or not.
     *
     * @param selectable true if text is selectable, false otherwise.
     */
    void setTextSelectable(boolean selectable);

    /**
     * Sets highlight on the page.
     *
     * @param highlights highlights
     */
    void setHighlights(List<? extends Highlight> highlights);

    /**
     * Clears all highlights.
     */
    void clearHighlights();

    /**
     * Shows menu to operate text.
     */
    void showMenu();

    /**
     * Hides menu to operate text.
     */
    void hideMenu();

    /**
     * Applies the text settings saved by TextPreferencesActivity.
     */
    void reloadPreferences();
}
