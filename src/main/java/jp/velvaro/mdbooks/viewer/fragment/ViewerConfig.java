/*
 * Serializable viewer options. hideBookmark has no setter here, so a newly built config reports
 * false.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import java.io.Serializable;

/**
 * Options of the viewer screen.
 */
public class ViewerConfig implements Serializable {

    private boolean hideBookmark;

    public boolean isHideBookmark() {
        return hideBookmark;
    }
}
