package jp.velvaro.mdbooks.viewer.fragment;

import android.support.v4.app.Fragment;

import jp.velvaro.mdbooks.viewer.PageViewer;

/**
 * Base of the page viewers that ViewerFragment hosts under the tag "page".
 */
public abstract class PageViewerFragment extends Fragment implements PageViewer {
}
