/*
 * Binds parsed pages to recycler items and counts the items from the pages checked so far. Each
 * bind first requests a sample-4 copy of every page, then a sample-1 copy when loadFull allows it.
 * TileLoader drops results for holders that were rebound meanwhile, and it rebinds an item once
 * all its pages' sizes are known. A second PageView can be set as a background; it is rebuilt with
 * this adapter and moved to the same page. The adapter must be attached to its RecyclerView before
 * setBackgroundView or notifyPageChanged is called, since both use that view.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.List;

import jp.velvaro.mdbooks.viewer.omf.widget.RecyclerView;
import jp.velvaro.mdbooks.viewer.parser.OmfPage;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;

/**
 * The parsed pages as items of a PageView: one page each, or one spread each in spread mode. An
 * item is a frame holding a PageImageView tagged "imageView", fed from the PageCache with the
 * downsampled bitmaps and, unless this is the background adapter or a long jump is scrolling,
 * with the full ones.
 */
class PageAdapter extends RecyclerView.Adapter<PageAdapter.Holder> implements PageCache.CacheListener {

    interface Listener {
        void onTouch(View view, MotionEvent event);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final PageImageView imageView;
        /**
         * A value of -1 marks a holder that is not bound. TileLoader compares its snapshot against
         * this field to drop late bitmaps.
         */
        int position = -1;
        /**
         * True when every page of the item had a non-zero size at bind time.
         */
        boolean sized;

        Holder(ViewGroup itemView, PageImageView imageView) {
            super(itemView);
            this.imageView = imageView;
        }
    }

    private final OmfParser parser;
    private final PageState state;
    private final PageCache cache;
    private final boolean background;
    private Listener listener;
    private android.support.v7.widget.RecyclerView recyclerView;
    private PageView backgroundView;
    /**
     * The count is cached, so it stays fixed between invalidatePages calls even while the parser
     * checks more pages.
     */
    private int itemCount;

    PageAdapter(OmfParser parser, PageState state, PageCache cache, boolean background) {
        this.parser = parser;
        this.state = state;
        this.cache = cache;
        this.background = background;
        itemCount = countItems();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Puts the background view behind the view of this adapter once that view is laid out in its
     * parent.
     */
    void setBackgroundView(final PageView view) {
        backgroundView = view;
        // recyclerView is set in onAttachedToRecyclerView, so this method needs the adapter to be
        // attached already.
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The parent check stops the background from being added twice when this view is
                // attached again. Index 0 places it beneath all its siblings.
                if (view.getParent() == null) {
                    ((ViewGroup) v.getParent()).addView(view, 0, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /**
     * Takes in the pages parsed so far and starts loading them.
     */
    void refresh() {
        // The items are recounted first, so the preload works on the same number of pages the
        // adapter now shows.
        invalidatePages();
        cache.preloadPages(state.getPageIndex(), parser.getCheckedCount());
    }

    /**
     * Builds the items again, for a new spread mode or new pages, here and in the background view.
     */
    void invalidatePages() {
        itemCount = countItems();
        notifyDataSetChanged();
        // The background view's adapter is rebuilt too, so both adapters report the same item
        // count.
        if (backgroundView != null) {
            ((PageAdapter) backgroundView.getAdapter()).invalidatePages();
        }
    }

    private int countItems() {
        int checked = parser.getCheckedCount();
        if (state.isPageSpread()) {
            // In spread mode the count is the spread index of the last checked page plus one. For
            // example, if the last of 7 checked pages has spread index 3, there are 4 items.
            return checked == 0 ? 0 : parser.getPage(checked - 1).getSpreadIndex() + 1;
        }
        return checked;
    }

    /**
     * Drops the item views kept for reuse.
     */
    void clearCache() {
        // The guard lets this run before the adapter has been attached.
        if (recyclerView != null) {
            recyclerView.getRecycledViewPool().clear();
        }
    }

    /**
     * Loads the full bitmaps of the shown items, which scrolling may have skipped, and brings the
     * background view to the current page.
     */
    void notifyPageChanged() {
        if (backgroundView != null) {
            int index = state.getPageIndex();
            // The background view scrolls by item position, so in spread mode the page index is
            // first mapped to its spread.
            backgroundView.jumpToPage(state.isPageSpread() ? parser.getPage(index).getSpreadIndex() : index);
        }
        // Only bound holders, those whose position is not -1, request their full bitmaps again.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            Holder holder = (Holder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder.position >= 0) {
                loadFull(holder);
            }
        }
    }

    private List<OmfPage> getPages(int position) {
        return state.isPageSpread() ? parser.getSpread(position)
                : Collections.singletonList(parser.getPage(position));
    }

    private void loadFull(Holder holder) {
        // Full-size loads are skipped for the background adapter and while scrolling.
        // notifyPageChanged requests them later for the items being shown.
        if (!background && !state.isScrolling()) {
            for (OmfPage page : getPages(holder.position)) {
                // Each page of a spread gets its own loader, so the two halves of a spread arrive
                // independently.
                cache.loadPage(page.getIndex(), false, new TileLoader(holder, 1, page));
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(android.support.v7.widget.RecyclerView recyclerView) {
        // The view is kept for the background hook, the recycled view pool and the walk over
        // children in notifyPageChanged.
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        PageImageView imageView = new PageImageView(parent.getContext(), state);
        imageView.setTag("imageView");
        imageView.setListener(new PageImageView.Listener() {
            @Override
            public void onSingleTap(View view, MotionEvent ev) {
                if (listener != null) {
                    listener.onTouch(view, ev);
                }
            }
        });
        frame.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new Holder(frame, imageView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        List<OmfPage> pages = getPages(position);
        holder.position = position;
        holder.sized = true;
        for (OmfPage page : pages) {
            // A zero width or height means that page's size is not yet known. Any such page leaves
            // the whole item unsized.
            holder.sized &= page.getWidth() * page.getHeight() != 0;
        }
        holder.imageView.setPages(pages, state.isPageSpread(), position == 0);
        for (OmfPage page : pages) {
            // The sample-4 copies are requested before the full copies that loadFull asks for.
            cache.loadPage(page.getIndex(), true, new TileLoader(holder, 4, page));
        }
        loadFull(holder);
    }

    @Override
    public void onViewRecycled(Holder holder) {
        // Resetting the position makes any pending TileLoader for this holder drop its bitmap.
        holder.position = -1;
        holder.imageView.setPages(null, false, false);
    }

    /**
     * Takes the size of a decoded page.
     */
    @Override
    public void onPageDecoded(int pageIndex, Bitmap bitmap, int width, int height) {
        OmfPage page = parser.getPage(pageIndex);
        // A size is stored only for a real bitmap with a non-zero area, so a failed decode leaves
        // the page unsized.
        if (bitmap != null && width * height != 0) {
            page.setWidth(width);
            page.setHeight(height);
        }
    }

    /**
     * Hands a loaded bitmap to the item that still shows its page. An item laid out before its
     * pages' sizes were known is bound again once they are.
     */
    private class TileLoader implements PageCache.LoadListener {
        private final Holder holder;
        private final int position;
        private final int sample;
        private final OmfPage page;

        TileLoader(Holder holder, int sample, OmfPage page) {
            this.holder = holder;
            // This is a snapshot of the holder's position when the request was made. A later
            // mismatch means the holder was rebound or recycled.
            this.position = holder.position;
            this.sample = sample;
            this.page = page;
        }

        @Override
        public void onBitmapReady(Bitmap bitmap, int width, int height) {
            // A null bitmap is dropped, and so is the result for a holder that now shows another
            // item.
            if (bitmap == null || holder.position != position) {
                return;
            }
            // The size is recorded first so that the size check below already sees it.
            onPageDecoded(page.getIndex(), bitmap, width, height);
            boolean sized = true;
            for (OmfPage p : getPages(position)) {
                sized &= p.getWidth() * p.getHeight() != 0;
            }
            // An item first bound while unsized is bound again once all its sizes are known. That
            // rebind ignores this bitmap and requests the pages anew.
            if (!holder.sized && sized) {
                onBindViewHolder(holder, position);
            } else {
                // Otherwise the tile goes to the view with its sample factor, which lets the view
                // tell a sample-4 copy from a full copy (sample 1).
                holder.imageView.onTileLoaded(sample, bitmap, page.getIndex());
            }
        }
    }
}
