/*
 * Copies the orientation and reverse-layout settings into protected fields each time they are set
 * through these overrides, and rebuilds the orientation helper to match. Smooth scroll requests go
 * through an overload typed with this package's RecyclerView.
 */
package jp.velvaro.mdbooks.viewer.omf.widget;

import android.content.Context;
import android.support.v7.widget.OrientationHelper;

/**
 * The served LinearLayoutManager, keeping its orientation, orientation helper and direction where a
 * subclass can read them, and taking smooth scroll requests with this package's RecyclerView.
 */
public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {

    protected int mOrientation;
    protected OrientationHelper mOrientationHelper;
    protected boolean mShouldReverseLayout;

    public LinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        mOrientation = orientation;
        mOrientationHelper = OrientationHelper.createOrientationHelper(this, orientation);
    }

    @Override
    public void setReverseLayout(boolean reverseLayout) {
        super.setReverseLayout(reverseLayout);
        mShouldReverseLayout = reverseLayout;
    }

    @Override
    public void smoothScrollToPosition(android.support.v7.widget.RecyclerView recyclerView,
                                       android.support.v7.widget.RecyclerView.State state, int position) {
        // The cast means the manager must be attached to this package's RecyclerView, or a
        // ClassCastException is thrown. The cast also makes Java pick the overload below instead
        // of this method again.
        smoothScrollToPosition((RecyclerView) recyclerView, state, position);
    }

    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        super.smoothScrollToPosition(recyclerView, state, position);
    }
}
