/*
 * Shows one page, or two pages side by side as a spread, as a zoomable image by giving fixed tiles
 * to the subsampling base view instead of decoding regions. setPages builds one Rect per page and
 * one tile per page for each sample level (1 and 4). computePageBounds then places the pages and
 * sizes the source. onTileLoaded later puts bitmaps into those tiles and lays the pages out again.
 * resetViewState reads the shared PageState to choose the scale and the starting center, and
 * onDraw frames the laid-out pages with a nine-patch shadow.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.omf.subscaleview.ImageViewState;
import jp.velvaro.mdbooks.viewer.omf.subscaleview.SubsamplingScaleImageView;
import jp.velvaro.mdbooks.viewer.omf.subscaleview.decoder.ImageRegionDecoder;
import jp.velvaro.mdbooks.viewer.parser.OmfPage;
import jp.velvaro.mdbooks.viewer.parser.PageSpread;

@SuppressLint("ViewConstructor")
public class PageImageView extends SubsamplingScaleImageView {

    /**
     * Receives confirmed single taps. setListener must supply one before the first tap, because
     * the gesture code calls it without a null check.
     */
    interface Listener {
        void onSingleTap(View view, MotionEvent ev);
    }

    private PageState pageState;
    private float density;

    private List<OmfPage> pages;
    private boolean useSpread;
    private boolean firstPageAlone;

    /**
     * Holds the layout rectangle for each page, filled by computePageBounds. The same Rect objects
     * serve as the tiles' sRect, so a new layout moves the tiles with it.
     */
    private Map<OmfPage, Rect> pageRects;
    /**
     * Holds the tiles for each sample level and is handed to the base view as its tileMap.
     * Insertion order keeps level 1 before level 4, and setPages adds one tile per page to each
     * list.
     */
    private Map<Integer, List<Tile>> tilesByLevel;
    /**
     * Maps each tile to the page index it belongs to, so onTileLoaded can find the tile for a
     * loaded bitmap.
     */
    private Map<Tile, Integer> tileToPage;

    private NinePatchDrawable shadowDrawable;
    private Rect shadowPadding;
    /**
     * Source-space union of the placed pages; onDraw surrounds this area with the shadow.
     */
    private Rect pageBounds;
    private Rect shadowBounds;
    private ImageRegionDecoder regionDecoder;

    private Listener listener;

    public PageImageView(Context context, PageState state) {
        super(context);
        pageState = state;

        density = context.getResources().getDisplayMetrics().density;

        pageRects = new HashMap<>(2);
        tilesByLevel = new LinkedHashMap<>(2);
        tilesByLevel.put(1, new ArrayList<Tile>(2));
        tilesByLevel.put(4, new ArrayList<Tile>(2));
        tileToPage = new HashMap<>(4);

        shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.mdb_viewer_page_shadow);
        shadowPadding = new Rect();
        if (shadowDrawable != null) {
            shadowDrawable.getPadding(shadowPadding);
        }
        pageBounds = new Rect();
        shadowBounds = new Rect();

        // This decoder reports not ready and returns no size and no bitmaps. Tile bitmaps are set
        // by onTileLoaded instead.
        regionDecoder = new ImageRegionDecoder() {
            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public Point init(Context context, Uri uri) throws Exception {
                return null;
            }

            @Override
            public Bitmap decodeRegion(Rect rect, int power) {
                return null;
            }

            @Override
            public void recycle() {
            }
        };
    }

    /**
     * Sets the starting scale and center from the spread mode. In a dual spread, forward is true
     * when this view's first page index is at or after the current page index, so arriving forward
     * and arriving backward start at opposite ends. The fit scale also becomes the double-tap
     * scale.
     */
    private void resetViewState() {
        final float scale;
        final PointF center = new PointF(0, 0);

        if (pageState.isSpreadDual()) {
            boolean forward = pages.get(0).getIndex() >= pageState.getPageIndex();

            if (pageState.isSpreadEnabled()) {
                // Fits one page's width across the view unless the height is tighter. Example: a
                // view of 1080x1920 with two pages giving sWidth 1200 and sHeight 850 gives
                // min(1080*2/1200, 1920/850) = min(1.8, 2.26) = 1.8.
                scale = Math.min(
                        getWidth() * (float) pages.size() / getSWidth(),
                        getHeight() / (float) getSHeight());
                // The center x is 0 (the left side) when exactly one of forward and spreadCentered
                // holds, and sWidth (the right side) otherwise.
                center.x = (forward ^ pageState.isSpreadCentered()) ? 0 : getSWidth();

            } else {
                // Fits the width only. The start is at the top going forward and at the bottom
                // going back.
                scale = getWidth() / (float) getSWidth();
                center.y = forward ? 0 : getSHeight();
            }

        } else {
            scale = minScale();
        }

        restoreState(new ImageViewState(scale, center, ORIENTATION_0));
        setDoubleTapZoomScale(scale); // DoubleTap Scale
        // Zoom may always reach the display density and is never capped below the fit scale.
        setMaxScale(Math.max(density, scale));
    }

    /**
     * Places the pages left to right and returns the total source size, while pageBounds collects
     * the drawn area. pageRects must already hold a Rect for every page, as setPages makes. A page
     * with a zero width or height is given 100x141.
     */
    Rect computePageBounds() {
        Rect size = new Rect();

        pageBounds.setEmpty();
        // A lone page that is not the first page shown alone still takes a two-page width, padded
        // on the empty side. Example: one LEFT page 600 wide gives size.right 1200 with the page
        // at 0..600; as a RIGHT page it sits at 600..1200.
        boolean sibling = pages.size() == 1 && !firstPageAlone;
        for (OmfPage page : pages) {
            int width = page.getWidth();
            int height = page.getHeight();
            if (width * height == 0) {
                width = 100;
                height = 141;
            }

            Rect rect = pageRects.get(page);
            rect.set(0, 0, width, height);

            // left-right width.
            size.right += width;
            // The height comes from the last page in the list.
            size.bottom = height;

            PageSpread spread = useSpread ? page.getSpread() : PageSpread.CENTER;
            switch (spread) {
                case DEFAULT:
                case CENTER:
                    // Resets pageBounds to this page alone and drops any union from earlier pages;
                    // the union below then adds nothing.
                    pageBounds.set(rect);
                    break;

                case LEFT:
                    if (sibling) {
                        size.right += width; // pad Left.
                    }
                    break;

                case RIGHT:
                    // A right page moves over by its own width, except a lone first page shown
                    // alone, which stays at 0 with no padding. Example: for two pages each 600
                    // wide, the RIGHT page lands at 600..1200.
                    if (pages.size() != 1 || !firstPageAlone) {
                        rect.offset(width, 0);
                    }
                    if (sibling) {
                        size.right += width; // pad Right.
                    }
                    break;
            }

            pageBounds.union(rect);
        }

        return size;
    }

    /**
     * Stores a decoded bitmap in the tile for the given page index at the given level, then lays
     * the pages out again, takes sWidth and sHeight from the result and refits the view. Nothing
     * happens before pages are set. sample must be 1 or 4, the only keys in tilesByLevel.
     */
    public void onTileLoaded(int sample, Bitmap bitmap, int index) {
        if (pages == null) {
            return;
        }

        for (Tile tile : tilesByLevel.get(sample)) {
            // Compares against the page index recorded by setPages. Only the first matching tile
            // at this level takes the bitmap.
            if (tileToPage.get(tile) == index) {
                tile.bitmap = bitmap;
                tile.loading = false;
                break;
            }
        }

        Rect size = computePageBounds();
        sWidth = size.width();
        sHeight = size.height();

        resetViewState();
        c();
    }

    @Override
    protected void refreshRequiredTiles(boolean load) {
        // noop.
    }

    @Override
    protected int b() {
        return 1;
    }

    @Override
    protected synchronized void initialiseBaseLayer(Point vTranslate) {
        fitToBounds(true);
        this.fullImageSampleSize = 4;
        this.tileMap = tilesByLevel;
        resetViewState();
    }

    @Override
    protected void doubleTapZoom(PointF sCenter, PointF vFocus) {
        // With panning off, the zoom centers on the requested center or on the middle of the
        // source instead of the tapped point.
        if (!panEnabled) {
            if (sRequestedCenter != null) {
                sCenter.x = sRequestedCenter.x;
                sCenter.y = sRequestedCenter.y;
            } else {
                sCenter.x = sWidth() / 2;
                sCenter.y = sHeight() / 2;
            }
        }
        // Toggle between the double tap scale and the maximum scale.
        float targetScale = scale == doubleTapZoomScale ? maxScale : doubleTapZoomScale;
        // zoomIn holds when the current scale is at most 90% of the target. Example: scale 1.0
        // against target 2.6 (limit 2.34) zooms in. Unless the style is immediate, zooming out or
        // panning off animates around sCenter instead of keeping the tap point fixed.
        boolean zoomIn = scale <= targetScale * 0.9;
        if (doubleTapZoomStyle == ZOOM_FOCUS_CENTER_IMMEDIATE) {
            setScaleAndCenter(targetScale, sCenter);
        } else if (doubleTapZoomStyle == ZOOM_FOCUS_CENTER || !zoomIn || !panEnabled) {
            new AnimationBuilder(targetScale, sCenter)
                    .withInterruptible(false).start();
        } else if (doubleTapZoomStyle == ZOOM_FOCUS_FIXED) {
            new AnimationBuilder(targetScale, sCenter, vFocus)
                    .withInterruptible(false).start();
        }
        invalidate();
    }

    /**
     * Replaces the shown pages. It drops and resets the base view's tileMap, clears all per-page
     * state, then makes one Rect per page and one tile per page at each level, so two pages give
     * four tiles. A null list leaves the view empty without setting up tiles. The list reference
     * is kept, not copied.
     */
    public void setPages(List<OmfPage> pages, boolean spread, boolean first) {
        this.pages = pages;
        this.useSpread = spread;
        this.firstPageAlone = first;
        this.tileMap = null;
        reset(true);

        for (List<Tile> list : tilesByLevel.values()) {
            list.clear();
        }
        pageRects.clear();
        tileToPage.clear();
        pageBounds.setEmpty();

        if (pages != null) {
            for (OmfPage page : pages) {
                Rect rect = new Rect();
                pageRects.put(page, rect);

                // tiles.
                for (Map.Entry<Integer, List<Tile>> entry : tilesByLevel.entrySet()) {
                    Tile tile = new Tile();
                    tile.sampleSize = entry.getKey();
                    tile.loading = true;
                    tile.visible = true;
                    // Shares the page's Rect so computePageBounds positions the tile. fileSRect
                    // below is a separate copy.
                    tile.sRect = (rect);
                    tile.vRect = new Rect();
                    tile.fileSRect = new Rect(rect);
                    entry.getValue().add(tile);
                    tileToPage.put(tile, page.getIndex());
                }
            }

            Rect size = computePageBounds();
            // Passes the total laid-out size to the base view as the source dimensions, together
            // with the decoder built in the constructor.
            onTilesInited(regionDecoder, size.width(), size.height(), ORIENTATION_0);
        }
    }

    /**
     * Returns the first page's index unless the spread is enabled and dual with two pages. In that
     * case the second page is chosen when the center lies past the middle of the source, or at or
     * before the middle when spreadCentered. Example: sWidth 1200, center.x 900, not centered: 900
     * <= 600 is false, so index 1. pages must be set.
     */
    public int getPageIndex() {
        int index = 0;
        if (pageState.isSpreadEnabled() && pageState.isSpreadDual() && pages.size() == 2) {
            PointF center = getCenter();
            if (center != null && !(center.x <= getSWidth() / 2 ^ pageState.isSpreadCentered())) {
                index = 1;
            }
        }
        return pages.get(index).getIndex();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isReady()) {
            sourceToViewRect(pageBounds, shadowBounds);
            shadowBounds.inset(-shadowPadding.left, -shadowPadding.top);
            shadowDrawable.setBounds(shadowBounds);
            shadowDrawable.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Without pages there is no state to fit; setPages fits it once pages arrive.
        if (pages != null) {
            resetViewState();
        }
    }

    @Override
    protected void setGestureDetector(final Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!zoomEnabled || !readySent || vTranslate == null) {
                    return super.onDoubleTapEvent(e);
                }

                // Swaps in a new detector before the double tap is handled.
                PageImageView.this.setGestureDetector(context);
                // Quick scale records the start point, translation and scale for the base view's
                // touch handling and returns false. Otherwise the tap zooms at once around its
                // source point.
                if (quickScaleEnabled) {
                    vCenterStart = new PointF(e.getX(), e.getY());
                    vTranslateStart = new PointF(vTranslate.x, vTranslate.y);
                    scaleStart = scale;
                    isQuickScaling = true;
                    isZooming = true;
                    quickScaleCenter = viewToSourceCoord(vCenterStart);
                    quickScaleLastDistance = -1F;
                    quickScaleLastPoint = new PointF(quickScaleCenter.x, quickScaleCenter.y);
                    quickScaleMoved = false;
                    return false;

                } else {
                    PointF targetSCenter = viewToSourceCoord(new PointF(e.getX(), e.getY()));
                    doubleTapZoom(targetSCenter, new PointF(e.getX(), e.getY()));
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onSingleTap(PageImageView.this, e);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!panEnabled || !readySent || vTranslate == null || e1 == null || e2 == null) {
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                // A fling counts only if the finger moved over 50 px on either axis, the velocity
                // exceeded 500 px/s on either axis and no zoom is running.
                if ((Math.abs(e1.getX() - e2.getX()) > 50 || Math.abs(e1.getY() - e2.getY()) > 50)
                        && (Math.abs(velocityX) > 500 || Math.abs(velocityY) > 500) && !isZooming) {
                    // Projects the translation a quarter second ahead and converts the view center
                    // to source coordinates. Example: vTranslate.x -200, velocityX 2000, width
                    // 1080, scale 1.8 give an end x of 300 and a source center x of (540-300)/1.8
                    // ≈ 133.3. The animation is not pan-limited.
                    PointF vTranslateEnd = new PointF(vTranslate.x + (velocityX * 0.25f), vTranslate.y + (velocityY * 0.25f));
                    float sCenterXEnd = ((getWidth() / 2) - vTranslateEnd.x) / scale;
                    float sCenterYEnd = ((getHeight() / 2) - vTranslateEnd.y) / scale;

                    new AnimationBuilder(new PointF(sCenterXEnd, sCenterYEnd))
                            .withEasing(EASE_OUT_QUAD).withPanLimited(false).start();

                } else {
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                return true;
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
