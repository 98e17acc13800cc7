/*
 * Scrolls to a target position at a pace set by a known distance. The constructor turns the pixel
 * distance into a total duration, and calculateTimeForScrolling shares that time out in proportion
 * to each step's pixels. Subclasses supply computeScrollVectorForPosition, as PageLayoutManager
 * does.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;

import jp.velvaro.mdbooks.viewer.omf.widget.LinearSmoothScroller;
import jp.velvaro.mdbooks.viewer.omf.widget.RecyclerView;

public abstract class PageSmoothScroller extends LinearSmoothScroller {

    private final float distancePx;
    private final float durationMs;
    private final boolean forward;

    public PageSmoothScroller(Context context, boolean forward, int distancePx) {
        super(context);
        this.forward = forward;
        this.distancePx = distancePx;
        float speed = calculateSpeedPerPixel(context.getResources().getDisplayMetrics());
        // For distances under 10000 px, the duration is the per-pixel time times the distance,
        // truncated; otherwise it is 1000 ms.
        durationMs = distancePx < 10000 ? (int) (speed * Math.abs(distancePx)) : 1000;
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return super.calculateSpeedPerPixel(displayMetrics);
    }

    @Override
    protected int getHorizontalSnapPreference() {
        // The constructor's flag picks end snapping when true and start snapping when false;
        // vertical scrolls always snap to the start.
        return forward ? SNAP_TO_END : SNAP_TO_START;
    }

    @Override
    protected int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }

    @Override
    protected int calculateTimeForDeceleration(int dx) {
        // Uses the base class's scrolling time, not this class's proportional one, divided by
        // 0.3356 and rounded up. Example: 100 ms gives 298.
        return (int) Math.ceil(super.calculateTimeForScrolling(dx) / 0.3356);
    }

    @Override
    protected int calculateTimeForScrolling(int dx) {
        // Example: a distance of 1080 and a duration of 300 give 150 ms for dx 540.
        return (int) ((dx / distancePx) * durationMs);
    }

    @Override
    protected void updateActionForInterimTarget(RecyclerView.SmoothScroller.Action action) {
        PointF vector = computeScrollVectorForPosition(getTargetPosition());
        if (vector == null || (vector.x == 0 && vector.y == 0)) {
            // With no usable direction, the scroller stops and jumps straight to the target.
            Log.e("LinearSmoothScroller", "To support smooth scrolling, you should override \n" +
                    "LayoutManager#computeScrollVectorForPosition.\n" +
                    "Falling back to instant scroll");
            final int target = getTargetPosition();
            stop();
            instantScrollToPosition(target);
            return;
        }

        normalize(vector);
        mTargetVector = vector;

        // Aims 10000 px along the unit vector and scales both the distance and the time by 1.2,
        // which keeps the speed. Example: vector (1,0), distance 1080, duration 300 give a time of
        // 2777 ms and an action of dx 12000 over 3332 ms.
        mInterimTargetDx = (int)(vector.x * 10000);
        mInterimTargetDy = (int)(vector.y * 10000);
        int time = calculateTimeForScrolling(10000);
        int update = (int)(time * 1.2f);
        action.update((int)(mInterimTargetDx * 1.2f), (int)(mInterimTargetDy * 1.2f), update, mLinearInterpolator);
    }
}
