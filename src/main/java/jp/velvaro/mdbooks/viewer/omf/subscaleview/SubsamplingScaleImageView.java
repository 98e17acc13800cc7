/*
 * Turns tiles loaded elsewhere into one picture for the library's zooming view. A subclass fills
 * tileMap and calls onTilesInited with the source size. That call makes a white RGB_565 bitmap of
 * that size, hands it to the view as its image, and draws whatever tiles are ready through c().
 * The subclass can call c() again as more tiles arrive. Scale, centre and double-tap zoom go
 * through the library's public methods, and several hooks here are empty. Every touch reaches this
 * class's gesture detector before the library handles it.
 */
package jp.velvaro.mdbooks.viewer.omf.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.davemorrissey.labs.subscaleview.ImageSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.velvaro.mdbooks.viewer.omf.subscaleview.decoder.ImageRegionDecoder;

/**
 * The served SubsamplingScaleImageView, showing tiles that a subclass loads itself: onTilesInited
 * gives the source size, and c() draws the loaded tiles of tileMap, coarse ones first, into one
 * bitmap of that size, which the served view shows, pans and zooms with its own gestures. The
 * fields are this class's own; the served view's state is reached through its public members.
 * A subclass's gesture detector is fed every touch too.
 */
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {

    /**
     * A page region of the source with a bitmap decoded at sampleSize.
     */
    public static class Tile {
        /**
         * Region in source pixels; c() stretches the whole bitmap into it, so a bitmap smaller
         * than the region is scaled up to fill it.
         */
        public Rect sRect;
        public int sampleSize;
        /**
         * c() skips the tile while this is null or recycled; the area it covers then keeps
         * whatever was drawn there before, white at first.
         */
        public Bitmap bitmap;
        public boolean loading;
        public boolean visible;
        public Rect vRect;
        public Rect fileSRect;
    }

    /**
     * The served AnimationBuilder, made by constructors.
     */
    public final class AnimationBuilder {
        private final com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.AnimationBuilder builder;

        /**
         * Calls the outer view's animateCenter, so the builder belongs to the view this inner
         * object was made from; nothing moves until start().
         */
        public AnimationBuilder(PointF sCenter) {
            builder = animateCenter(sCenter);
        }

        public AnimationBuilder(float scale, PointF sCenter) {
            builder = animateScaleAndCenter(scale, sCenter);
        }

        /**
         * The served view does not take a focus point from outside; the animation centers sCenter.
         */
        public AnimationBuilder(float scale, PointF sCenter, PointF vFocus) {
            builder = animateScaleAndCenter(scale, sCenter);
        }

        public AnimationBuilder withInterruptible(boolean interruptible) {
            builder.withInterruptible(interruptible);
            return this;
        }

        public AnimationBuilder withEasing(int easing) {
            builder.withEasing(easing);
            return this;
        }

        /**
         * The served view always limits the pan of an animation.
         */
        public AnimationBuilder withPanLimited(boolean panLimited) {
            return this;
        }

        public void start() {
            builder.start();
        }
    }

    protected int sWidth, sHeight;
    protected int fullImageSampleSize;
    protected int doubleTapZoomStyle = ZOOM_FOCUS_FIXED;
    /**
     * Keyed by sample size. c() returns at once while this is null, so a subclass must fill it
     * before any tile shows.
     */
    protected Map<Integer, List<Tile>> tileMap;
    protected boolean panEnabled = true, zoomEnabled = true, quickScaleEnabled = true;
    protected boolean readySent, isQuickScaling, isZooming, quickScaleMoved;
    protected PointF sRequestedCenter, vTranslate, vCenterStart, vTranslateStart;
    protected PointF quickScaleCenter, quickScaleLastPoint;
    /**
     * doubleTapZoomScale, 1 unless a subclass changes it, is the scale that doubleTapZoom animates
     * to.
     */
    protected float scale, doubleTapZoomScale = 1f, maxScale = 2f, scaleStart, quickScaleLastDistance;
    protected GestureDetector detector;

    private Bitmap composite;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public SubsamplingScaleImageView(Context context) {
        super(context);
        // A subclass override of setGestureDetector runs here, inside this constructor, before
        // that subclass's own field initialisers have run.
        setGestureDetector(context);
    }

    protected void setGestureDetector(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is ignored: the library still gets the event and decides what this
        // method returns.
        if (detector != null) {
            detector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Starts a source of the given size: a white bitmap that the tiles are drawn into.
     */
    protected void onTilesInited(ImageRegionDecoder decoder, int sWidth, int sHeight, int orientation) {
        this.sWidth = sWidth;
        this.sHeight = sHeight;
        // Math.max keeps both sides at least 1 because createBitmap rejects a zero size: a 0 by 0
        // source gets a 1 by 1 bitmap, while sWidth and sHeight stay 0.
        composite = Bitmap.createBitmap(Math.max(1, sWidth), Math.max(1, sHeight), Bitmap.Config.RGB_565);
        // RGB_565 has no alpha, so the fill is opaque white, and areas no tile has covered stay
        // white.
        composite.eraseColor(Color.WHITE);
        setImage(ImageSource.bitmap(composite));
        initialiseBaseLayer(new Point(0, 0));
        // Runs after setImage so that tiles already in tileMap are drawn at once.
        c();
    }

    protected void initialiseBaseLayer(Point vTranslate) {
    }

    /**
     * Nothing is decoded here: tiles come from the subclass.
     */
    protected void refreshRequiredTiles(boolean load) {
    }

    /**
     * Draws the loaded tiles into the shown bitmap.
     */
    protected void c() {
        if (composite == null || tileMap == null) {
            return;
        }
        // Keys are sorted largest first. With keys 1, 4 and 2 the order is 4, 2, 1, so coarse
        // tiles go down first and finer ones are painted over them where they overlap.
        List<Integer> samples = new ArrayList<>(tileMap.keySet());
        Collections.sort(samples, Collections.<Integer>reverseOrder());
        // The composite is never cleared between calls, so regions drawn earlier stay even if
        // their tiles are later recycled or removed from tileMap.
        Canvas canvas = new Canvas(composite);
        for (int sample : samples) {
            // Every key must map to a list here; the tiles in one list are drawn in list order.
            for (Tile tile : tileMap.get(sample)) {
                if (tile.bitmap != null && !tile.bitmap.isRecycled()) {
                    canvas.drawBitmap(tile.bitmap, null, tile.sRect, paint);
                }
            }
        }
        invalidate();
    }

    /**
     * The ProGuard name of a base member whose use is not known; the subclass overrides it.
     */
    protected int b() {
        return 0;
    }

    protected void reset(boolean newImage) {
        if (newImage) {
            // On a new image the library's recycle() runs and the composite is dropped, so c()
            // stays idle until the next onTilesInited. With false nothing changes.
            recycle();
            composite = null;
        }
    }

    protected void restoreState(com.davemorrissey.labs.subscaleview.ImageViewState state) {
        setScaleAndCenter(state.getScale(), state.getCenter());
    }

    /**
     * The served view keeps the image in bounds itself.
     */
    protected void fitToBounds(boolean center) {
    }

    protected void doubleTapZoom(PointF sCenter, PointF vFocus) {
        // vFocus reaches the three-argument builder, which drops it, so the zoom centres on
        // sCenter at doubleTapZoomScale.
        new AnimationBuilder(doubleTapZoomScale, sCenter, vFocus).start();
    }

    protected int sWidth() {
        return sWidth;
    }

    protected int sHeight() {
        return sHeight;
    }

    protected float minScale() {
        return getMinScale();
    }

    protected void sourceToViewRect(Rect sRect, Rect vTarget) {
        PointF topLeft = sourceToViewCoord(sRect.left, sRect.top);
        PointF bottomRight = sourceToViewCoord(sRect.right, sRect.bottom);
        if (topLeft == null || bottomRight == null) {
            vTarget.setEmpty();
        } else {
            // The casts truncate toward zero: corners at (10.9, 20.2) and (99.7, 50.5) give the
            // rect 10, 20, 99, 50.
            vTarget.set((int) topLeft.x, (int) topLeft.y, (int) bottomRight.x, (int) bottomRight.y);
        }
    }
}
