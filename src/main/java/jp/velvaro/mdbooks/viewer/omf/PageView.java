/*
 * A RecyclerView for paging that repeats the base touch handling but turns every finger lift into
 * a page settle. On ACTION_UP it tries a fling, then PageLayoutManager.settleAfterFling
 * smooth-scrolls to the next, previous or current page. Smooth scrolls by index go through
 * PageLayoutManager.scrollToPageIndex as a pixel distance. The layout manager must be a
 * PageLayoutManager, because it is cast without a check.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import jp.velvaro.mdbooks.viewer.omf.widget.RecyclerView;

/**
 * NEARLY EQUALS WIDGET.RECYCLER VIEW.
 */
class PageView extends RecyclerView {

    /**
     * Called after a lift when any edge glow is still unfinished. It must be set before the first
     * lift.
     */
    interface Listener {
        void onReachedEnd();
    }

    private Listener listener;

    public PageView(Context context) {
        super(context);
        // Lets children draw outside their own bounds.
        setClipChildren(false);
    }

    private boolean isFlinging() {
        // True while any of the four edge glows has not finished.
        return (mLeftGlow != null && !mLeftGlow.isFinished())
                || (mTopGlow != null && !mTopGlow.isFinished())
                || (mRightGlow != null && !mRightGlow.isFinished())
                || (mBottomGlow != null && !mBottomGlow.isFinished());
    }

    @Override
    public void smoothScrollToPosition(int index) {
        ((PageLayoutManager)getLayoutManager()).scrollToPageIndex(this, index);
    }

    /**
     * Shows the item at once, aligned to the start of the view.
     */
    void jumpToPage(int index) {
        ((PageLayoutManager) getLayoutManager()).scrollToPositionWithOffset(index, 0);
    }

    /**
     * Scrolls to the item.
     */
    void scrollToPage(int index) {
        smoothScrollToPosition(index);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // When an item touch listener claims the event, this view ends its own tracking and
        // reports the event intercepted.
        if (dispatchOnItemTouchIntercept(e)) {
            cancelTouch();
            return true;
        }

        final boolean canScrollHorizontal = this.mLayout.canScrollHorizontally();
        final boolean canScrollVertical = this.mLayout.canScrollVertically();

        int index;
        // The tracker is created lazily and fed every event, so a later ACTION_UP in onTouchEvent
        // can measure the velocity.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(e);

        final int action = MotionEventCompat.getActionMasked(e);
        final int actionIndex = MotionEventCompat.getActionIndex(e);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mScrollPointerId = MotionEventCompat.getPointerId(e, 0);
                mInitialTouchX = mLastTouchX = (int) (e.getX() + 0.5f);
                mInitialTouchY = mLastTouchY = (int) (e.getY() + 0.5f);
                // settling -> dragging
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;

            case MotionEventCompat.ACTION_POINTER_DOWN:
                // A new pointer becomes the tracked one, and the drag origin restarts from its
                // position.
                mScrollPointerId = MotionEventCompat.getPointerId(e, actionIndex);
                mInitialTouchX = mLastTouchX = (int) (MotionEventCompat.getX(e, actionIndex) + 0.5f);
                mInitialTouchY = mLastTouchY = (int) (MotionEventCompat.getY(e, actionIndex) + 0.5f);
                break;

            case MotionEvent.ACTION_MOVE: {
                // If the tracked pointer id is missing from the event, the move is dropped and
                // nothing is intercepted.
                index = MotionEventCompat.findPointerIndex(e, mScrollPointerId);
                if (index < 0) {
                    Log.e("RecyclerView", "Error processing scroll; pointer index for id " + mScrollPointerId + " not found. Did any MotionEvents get skipped?");
                    return false;
                }

                final int x = (int) (MotionEventCompat.getX(e, index) + 0.5f);
                final int y = (int) (MotionEventCompat.getY(e, index) + 0.5f);
                if (mScrollState != SCROLL_STATE_DRAGGING) {
                    final int dx = x - mInitialTouchX;
                    final int dy = y - mInitialTouchY;
                    boolean startScroll = false;
                    // A drag starts only past the touch slop and along the dominant axis. The last
                    // position is moved to just past the slop so the first scroll does not jump by
                    // it. Example: down at 100, slop 16, move to 130: mLastTouchX becomes 116,
                    // leaving 14 px to scroll.
                    if (canScrollHorizontal && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        mLastTouchX = mInitialTouchX + ((dx < 0) ? -1 : 1) * mTouchSlop;
                        startScroll = true;
                    }
                    if (canScrollVertical && Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
                        mLastTouchY = mInitialTouchY + ((dy < 0) ? -1 : 1) * mTouchSlop;
                        startScroll = true;
                    }
                    if (startScroll) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        setScrollState(SCROLL_STATE_DRAGGING);
                    }
                }
            }
            break;

            case MotionEventCompat.ACTION_POINTER_UP:
                onPointerUp(e);
                break;

            case MotionEvent.ACTION_UP:
                // Here a lift only clears the tracker; onTouchEvent computes the fling velocity.
                mVelocityTracker.clear();
                break;

            case MotionEvent.ACTION_CANCEL:
                cancelTouch();
                break;
        }
        // Intercepts only once dragging, so taps and small moves still reach the pages.
        return mScrollState == SCROLL_STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Same hand-off as in onInterceptTouchEvent: an item touch listener that claims the event
        // ends this view's tracking.
        if (dispatchOnItemTouch(e)) {
            cancelTouch();
            return true;
        }

        final boolean canScrollHorizontal = this.mLayout.canScrollHorizontally();
        final boolean canScrollVertical = this.mLayout.canScrollVertically();

        int index;
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(e);

        final int action = MotionEventCompat.getActionMasked(e);
        final int actionIndex = MotionEventCompat.getActionIndex(e);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mScrollPointerId = MotionEventCompat.getPointerId(e, 0);
                mInitialTouchX = mLastTouchX = (int) (e.getX() + 0.5f);
                mInitialTouchY = mLastTouchY = (int) (e.getY() + 0.5f);
                break;

            case MotionEventCompat.ACTION_POINTER_DOWN:
                mScrollPointerId = MotionEventCompat.getPointerId(e, actionIndex);
                mInitialTouchX = mLastTouchX = (int) (MotionEventCompat.getX(e, actionIndex) + 0.5f);
                mInitialTouchY = mLastTouchY = (int) (MotionEventCompat.getY(e, actionIndex) + 0.5f);
                break;

            case MotionEvent.ACTION_MOVE: {
                index = MotionEventCompat.findPointerIndex(e, mScrollPointerId);
                if (index < 0) {
                    Log.e("RecyclerView", "Error processing scroll; pointer index for id " + mScrollPointerId + " not found. Did any MotionEvents get skipped?");
                    return false;
                }

                final int x = (int) (MotionEventCompat.getX(e, index) + 0.5f);
                final int y = (int) (MotionEventCompat.getY(e, index) + 0.5f);
                if (mScrollState != SCROLL_STATE_DRAGGING) {
                    final int dx = x - mInitialTouchX;
                    final int dy = y - mInitialTouchY;
                    boolean startScroll = false;
                    if (canScrollHorizontal && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        mLastTouchX = mInitialTouchX + ((dx < 0) ? -1 : 1) * mTouchSlop;
                        startScroll = true;
                    }
                    if (canScrollVertical && Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
                        mLastTouchY = mInitialTouchY + ((dy < 0) ? -1 : 1) * mTouchSlop;
                        startScroll = true;
                    }
                    if (startScroll) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        setScrollState(SCROLL_STATE_DRAGGING);
                    }
                }
                // While dragging, the content scrolls opposite to the finger by the change since
                // the last event, on each axis the layout can scroll.
                if (mScrollState == SCROLL_STATE_DRAGGING) {
                    final int dx = x - mLastTouchX;
                    final int dy = y - mLastTouchY;
                    scrollByInternal(canScrollHorizontal ? -dx : 0, canScrollVertical ? -dy : 0, e);
                }
                // The last position updates on every move, dragging or not, so deltas never pile
                // up.
                mLastTouchX = x;
                mLastTouchY = y;
            }
            break;

            case MotionEventCompat.ACTION_POINTER_UP:
                onPointerUp(e);
                break;

            case MotionEvent.ACTION_UP:
                // Velocity in px per second, capped by mMaxFlingVelocity and negated to the scroll
                // direction, so a leftward swipe gives a positive x velocity.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                final float xVel = canScrollHorizontal ? -VelocityTrackerCompat.getXVelocity(mVelocityTracker, mScrollPointerId) : 0;
                final float yVel = canScrollVertical ? -VelocityTrackerCompat.getYVelocity(mVelocityTracker, mScrollPointerId) : 0;
                // Goes idle when there is no velocity or no fling starts. The settle below runs
                // either way.
                if (!((xVel != 0 || yVel != 0) && fling((int) xVel, (int) yVel))) {
                    setScrollState(SCROLL_STATE_IDLE);
                }
                // snap to the nearest page.
                ((PageLayoutManager) getLayoutManager())
                        .settleAfterFling(this, xVel, yVel);
                mVelocityTracker.clear();
                // onReachedEnd fires when any glow is still unfinished after the release.
                releaseGlows();
                if (isFlinging()) {
                    listener.onReachedEnd();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                cancelTouch();
                break;
        }
        // Consumes every event it receives, even those it does not act on.
        return true;
    }

}
