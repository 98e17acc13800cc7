package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewConfiguration;

import jp.velvaro.mdbooks.viewer.omf.widget.LinearLayoutManager;
import jp.velvaro.mdbooks.viewer.omf.widget.LinearSmoothScroller;
import jp.velvaro.mdbooks.viewer.omf.widget.RecyclerView;

/**
 * Linear layout with an 80 px gap after each page that snaps to the nearest page when a drag ends.
 */
public class PageLayoutManager extends LinearLayoutManager {

    private final int minFlingVelocity;

    public PageLayoutManager(Context context) {
        super(context);

        final ViewConfiguration config = ViewConfiguration.get(context);
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    private int getViewCenter(View view) {
        // orientation 1 is vertical.
        if (mOrientation == 1) {
            return (view.getTop() + view.getBottom()) / 2;
        } else {
            return (view.getLeft() + view.getRight()) / 2;
        }
    }

    private int getLayoutCenter() {
        return (mOrientationHelper.c() + mOrientationHelper.d()) / 2;
    }

    /**
     * Returns whichever of the first two children is nearer the layout center. Ties go to the
     * first, and a lone child is returned directly.
     */
    public View findCenterView() {
        View v1 = g(0);
        View v2 = g(1);
        if (v2 == null) {
            return v1;
        }

        int lc = getLayoutCenter();
        int vc1 = getViewCenter(v1);
        int vc2 = getViewCenter(v2);
        int len1 = Math.abs(vc1 - lc);
        int len2 = Math.abs(vc2 - lc);
        return len1 > len2 ? v2 : v1;
    }

    @Override
    protected void updateLayoutState(int layoutDirection, int requiredSpace, boolean canUseExistingSpace, RecyclerView.State state) {
        // Shifts the layout start by the 80 px gap in the layout direction. layoutChunk counts the
        // same 80 px as consumed, so both must change together.
        super.updateLayoutState(layoutDirection, requiredSpace, canUseExistingSpace, state);
        // 80px gap between pages.
        mLayoutState.b += ((layoutDirection == 1) ? 1 : -1) * 80;
    }

    @Override
    public void a(View view, int widthUsed, int heightUsed) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(q(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(r(), View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
    }

    @Override
    protected void layoutChunk(RecyclerView.Recycler recycler, RecyclerView.State state, LayoutState layoutState, LayoutChunkResult result) {
        super.layoutChunk(recycler, state, layoutState, result);
        result.mConsumed += 80;
    }

    /**
     * Moves one page on when the center view's center is at or before the layout center and the
     * velocity exceeds the minimum fling velocity. The mirror case moves one page back. The result
     * is never below 0, and the direction flips with d.
     */
    public void settleAfterFling(RecyclerView recyclerView, float velocityX, float velocityY) {
        View centerView = findCenterView();
        if (centerView == null) {
            return;
        }

        int position = d(centerView);
        int direction = d ? -1 : 1;
        int viewCenter = getViewCenter(centerView);
        int layoutCenter = getLayoutCenter();
        float velocity = mOrientation == 1 ? velocityY : velocityX;

        if (viewCenter <= layoutCenter && minFlingVelocity < velocity) {
            position += direction;
        }
        if (layoutCenter <= viewCenter && velocity < -minFlingVelocity) {
            position -= direction;
        }
        if (position < 0) {
            position = 0;
        }
        recyclerView.a(position);
    }

    public void scrollToPageIndex(RecyclerView recyclerView, int index) {
        int offsetX = 0;
        int offsetY = 0;

        View view = g(0);
        int offset = index - d(view);
        if (mOrientation == 1) {
            // Distance is the first child's offset plus (page size + 80) per page. Example: first
            // child at position 2, left 0, width 1000, and index 5 give 0 + 1080 * 3 = 3240,
            // negated when d is set.
            offsetY = view.getTop() + (view.getHeight() + 80) * offset;
        } else {
            offsetX = view.getLeft() + (view.getWidth() + 80) * offset * (d ? -1 : 1);
        }
        recyclerView.a(offsetX, offsetY);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        final View view = recyclerView.getChildAt(0);
        int size = canScrollVertically() ? view.getHeight() : view.getWidth();
        int delta = recyclerView.c(view) - position;
        // Pixel distance at page size plus 80 per step, so width 1000 two pages away gives 2160.
        // For the child itself it falls back to its current offset.
        int burst = Math.abs((size + 80) * delta);
        if (burst == 0) {
            burst = (int) Math.abs(canScrollVertically() ? view.getY() : view.getX());
        }

        LinearSmoothScroller scroller = new PageSmoothScroller(recyclerView.getContext(), this.d, burst) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return PageLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
