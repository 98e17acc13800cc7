// Stand-in for recyclerviewpager's LoopRecyclerViewPager: a RecyclerView that snaps to one item at a
// time and loops, by showing its adapter's items over and over from the middle of a long range.
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps the given adapter so that positions run up to Integer.MAX_VALUE and map back to items by
 * modulo, and starts from the middle of that range, while a PagerSnapHelper snaps one item into
 * place.
 */
public class LoopRecyclerViewPager extends RecyclerView {
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private int startPosition;

    public LoopRecyclerViewPager(Context context) {
        this(context, null);
    }

    public LoopRecyclerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopRecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        snapHelper.attachToRecyclerView(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        LoopAdapter loop = new LoopAdapter(adapter);
        super.setAdapter(loop);
        startPosition = loop.middle();
        scrollToPosition(startPosition);
    }

    /** The position in the looping range of the item that is snapped in place. */
    public int getActualCurrentPosition() {
        View view = getLayoutManager() == null ? null : snapHelper.findSnapView(getLayoutManager());
        int position = view == null ? NO_POSITION : getChildAdapterPosition(view);
        return position == NO_POSITION ? startPosition : position;
    }

    private static class LoopAdapter<VH extends ViewHolder> extends Adapter<VH> {
        private final Adapter<VH> adapter;

        LoopAdapter(Adapter<VH> adapter) {
            this.adapter = adapter;
            adapter.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Largest multiple of the count not above Integer.MAX_VALUE / 2, so the start shows item
         * 0; with 3 items, 1073741823 % 3 is 0, giving 1073741823.
         */
        int middle() {
            int count = adapter.getItemCount();
            return count == 0 ? 0 : Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % count;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return adapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            adapter.onBindViewHolder(holder, position % adapter.getItemCount());
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position % adapter.getItemCount());
        }

        @Override
        public int getItemCount() {
            return adapter.getItemCount() == 0 ? 0 : Integer.MAX_VALUE;
        }
    }
}
