/*
 * Callbacks for reaching the end of the book and for errors during viewing.
 */
package jp.velvaro.mdbooks.viewer.fragment;

/**
 * Implemented by the activity that hosts ViewerFragment.
 */
public interface ViewerListener {

    void onReachEnd();

    void onError(Exception e);
}
