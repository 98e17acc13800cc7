/*
 * Gives the library's ImageViewState a type in this package, passing scale, center and orientation
 * straight to its constructor.
 */
package jp.velvaro.mdbooks.viewer.omf.subscaleview;

import android.graphics.PointF;

/**
 * The served ImageViewState, under this package's name.
 */
public class ImageViewState extends com.davemorrissey.labs.subscaleview.ImageViewState {

    public ImageViewState(float scale, PointF center, int orientation) {
        super(scale, center, orientation);
    }
}
