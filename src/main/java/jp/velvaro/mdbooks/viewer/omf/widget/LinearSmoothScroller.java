/*
 * Gives the support library's LinearSmoothScroller a type in this package; the constructor passes
 * the context straight through.
 */
package jp.velvaro.mdbooks.viewer.omf.widget;

import android.content.Context;

/**
 * The served LinearSmoothScroller, under this package's name.
 */
public class LinearSmoothScroller extends android.support.v7.widget.LinearSmoothScroller {

    public LinearSmoothScroller(Context context) {
        super(context);
    }
}
