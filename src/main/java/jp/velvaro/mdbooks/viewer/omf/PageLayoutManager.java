package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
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
        if (mOrientation == VERTICAL) {
            return (view.getTop() + view.getBottom()) / 2;
        } else {
            return (view.getLeft() + view.getRight()) / 2;
        }
    }

    private int getLayoutCenter() {
        return (mOrientationHelper.getStartAfterPadding() + mOrientationHelper.getEndAfterPadding()) / 2;
    }

    /**
     * Returns whichever of the first two children is nearer the layout center. Ties go to the
     * first, and a lone child is returned directly.
     */
    public View findCenterView() {
        View v1 = getChildAt(0);
        View v2 = getChildAt(1);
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

    /**
     * 80px gap between pages: the served layout counts it as part of each page but the last, after
     * the page in the layout direction.
     */
    private final RecyclerView.ItemDecoration gap = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, android.support.v7.widget.RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
                outRect.setEmpty();
            } else if (mOrientation == VERTICAL) {
                outRect.set(0, 0, 0, 80);
            } else if (mShouldReverseLayout) {
                outRect.set(80, 0, 0, 0);
            } else {
                outRect.set(0, 0, 80, 0);
            }
        }
    };

    @Override
    public void onAttachedToWindow(android.support.v7.widget.RecyclerView view) {
        super.onAttachedToWindow(view);
        view.removeItemDecoration(gap);
        view.addItemDecoration(gap);
    }

    public void setReversed(boolean reversed) {
        setReverseLayout(reversed);
    }

    @Override
    public void measureChildWithMargins(View view, int widthUsed, int heightUsed) {
        // Takes in the gap decoration, which the served layout adds to the page's size.
        calculateItemDecorationsForChild(view, new Rect());
        int widthSpec = View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
    }

    /**
     * Moves one page on when the center view's center is at or before the layout center and the
     * velocity exceeds the minimum fling velocity. The mirror case moves one page back. The result
     * is never below 0, and the direction flips with a reversed layout.
     */
    public void settleAfterFling(RecyclerView recyclerView, float velocityX, float velocityY) {
        View centerView = findCenterView();
        if (centerView == null) {
            return;
        }

        int position = getPosition(centerView);
        int direction = mShouldReverseLayout ? -1 : 1;
        int viewCenter = getViewCenter(centerView);
        int layoutCenter = getLayoutCenter();
        float velocity = mOrientation == VERTICAL ? velocityY : velocityX;

        if (viewCenter <= layoutCenter && minFlingVelocity < velocity) {
            position += direction;
        }
        if (layoutCenter <= viewCenter && velocity < -minFlingVelocity) {
            position -= direction;
        }
        if (position < 0) {
            position = 0;
        }
        recyclerView.smoothScrollToPosition(position);
    }

    public void scrollToPageIndex(RecyclerView recyclerView, int index) {
        int offsetX = 0;
        int offsetY = 0;

        View view = getChildAt(0);
        int offset = index - getPosition(view);
        if (mOrientation == VERTICAL) {
            // Distance is the first child's offset plus (page size + 80) per page. Example: first
            // child at position 2, left 0, width 1000, and index 5 give 0 + 1080 * 3 = 3240,
            // negated when the layout is reversed.
            offsetY = view.getTop() + (view.getHeight() + 80) * offset * (mShouldReverseLayout ? -1 : 1);
        } else {
            offsetX = view.getLeft() + (view.getWidth() + 80) * offset * (mShouldReverseLayout ? -1 : 1);
        }
        recyclerView.smoothScrollBy(offsetX, offsetY);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        final View view = recyclerView.getChildAt(0);
        int size = canScrollVertically() ? view.getHeight() : view.getWidth();
        int delta = recyclerView.getChildLayoutPosition(view) - position;
        // Pixel distance at page size plus 80 per step, so width 1000 two pages away gives 2160.
        // For the child itself it falls back to its current offset.
        int distance = Math.abs((size + 80) * delta);
        if (distance == 0) {
            distance = (int) Math.abs(canScrollVertically() ? view.getY() : view.getX());
        }

        LinearSmoothScroller scroller = new PageSmoothScroller(recyclerView.getContext(), this.mShouldReverseLayout, distance) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return PageLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
