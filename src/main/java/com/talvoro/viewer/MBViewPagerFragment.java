/*
 * Hosts the page viewer: a ViewPager of page fragments that an MBViewerDataSource supplies through
 * MBViewerPagerAdapter, plus a page counter and a seek bar kept in step with it. setDataSource
 * builds the adapter and opens the page restored from the optional MBViewerDataStore, which
 * onPause and onSaveInstanceState write back. showPage moves the pager for goToPage and the
 * debounced seek bar. Settled swipes, including those started by edge taps from child pages,
 * update currentPage, the counter and the seek bar and notify the activity's ViewerListener. Page
 * numbers here are 0-based data-source indexes, converted to and from the adapter's reversed
 * positions.
 */
package com.talvoro.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvoro.R;
import com.trello.rxlifecycle.components.support.RxFragment;

public class MBViewPagerFragment
        extends RxFragment
        implements MBAbstractViewerPageFragment.ViewerPageFragmentListener {
    public static final String TAG = MBViewPagerFragment.class.getSimpleName();

    public interface ViewerListener {
        void onReachStart();
        void onPageChanged(int oldPage, int newPage);
    }

    /**
     * Handler and runnable pair used by scheduleSeek; reusing one runnable lets a newer seek
     * cancel the pending one.
     */
    private Handler handler = new Handler();
    private Runnable pageRunnable = new PageRunnable();

    private MBViewerDataSource dataSource;

    private MBViewerPagerAdapter pagerAdapter;

    private ViewPager viewPager;
    private View bottomToolbar;

    private TextView totalPageNumView;
    private TextView pageNumView;
    private SeekBar seekBar;

    /**
     * Last page shown, as a data-source index; -1 means none yet, so the first showPage for any
     * valid page goes through.
     */
    private int currentPage = -1;
    /**
     * Page the pending PageRunnable will open; each scheduleSeek overwrites it.
     */
    private int seekTarget;

    private ViewerListener listener;

    private MBViewerDataStore dataStore;
    private int initialPage = 0;

    public MBViewPagerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mb_view_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bottomToolbar = view.findViewById(R.id.bottomToolbar);
        pageNumView = (TextView) view.findViewById(R.id.pageNum);
        totalPageNumView = (TextView) view.findViewById(R.id.totalPageNum);

        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Acts only in the settling state, when the ViewPager already holds its target
                // item, so getCurrentPage reports the page being moved to.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    int newPage = getCurrentPage();
                    if (newPage != currentPage) {
                        onPageChanged(currentPage, newPage);
                        notifyPageChanged(currentPage, newPage);
                        currentPage = newPage;
                        pageNumView.setText(String.valueOf(newPage + 1));
                        seekBar.setProgress(newPage);
                    }
                    // isLastPosition means adapter position 0, which under the reversed mapping
                    // holds the highest page index; reaching it sends onReachStart.
                    if (pagerAdapter.isLastPosition(viewPager.getCurrentItem())) {
                        notifyReachStart();
                    }
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Debounces user-driven changes: those closer together than 100 ms collapse
                    // into one jump to the latest value. setProgress calls from this class arrive
                    // with fromUser false and are ignored.
                    scheduleSeek(progress, 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    public MBViewerDataSource getDataSource() {
        return dataSource;
    }

    public void setDataStore(MBViewerDataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Hook for subclasses, called by onPageChanged when the last data-source page settles; empty
     * here.
     */
    protected void onReachEnd() {
    }

    protected void onPageChanged(int oldPage, int newPage) {
        // Only the settling handler calls this, not showPage, so goToPage or a seek to the last
        // page does not trigger onReachEnd.
        if (newPage == dataSource.getCount() - 1) { // the last page
            onReachEnd();
        }
    }

    public void goToPage(int nextPage) {
        showPage(nextPage);
    }

    /**
     * Tap zones go by x within the tapped view: with a width of 1000, x below 300 calls
     * previousPage, x above 700 calls nextPage, and anything from 300 to 700 toggles the toolbars.
     */
    @Override
    public void onSingleTap(View imageView, MotionEvent ev) {
        if (ev.getX() < imageView.getWidth() * 0.3) {
            previousPage();
        } else if (ev.getX() > imageView.getWidth() * 0.7) {
            nextPage();
        } else {
            toggleToolbar();
        }
    }

    /**
     * Casts the host to AppCompatActivity and uses its support action bar; the action bar's
     * visibility alone decides whether both bars show or hide.
     */
    protected void toggleToolbar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar.isShowing()) {
            hideToolbar();
        } else {
            showToolbar();
        }
    }

    /**
     * The bottom toolbar changes only together with the action bar, which keeps the two in step as
     * long as both go through these methods.
     */
    protected void hideToolbar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar.isShowing()) {
            actionBar.hide();
            bottomToolbar.setVisibility(View.GONE);
        }
    }

    public View getBottomToolbar() {
        return bottomToolbar;
    }

    protected void showToolbar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (!actionBar.isShowing()) {
            actionBar.show();
            bottomToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDoubleTap(View imageView, MotionEvent ev) {
    }

    /**
     * Adapter positions run opposite to page numbers, so the next adapter position shows a lower
     * page index; nextPosition stops at the last item.
     */
    private void nextPage() {
        int position = pagerAdapter.nextPosition(viewPager.getCurrentItem());
        viewPager.setCurrentItem(position);
    }

    /**
     * Lowers the adapter position, never below 0, which shows a higher page index.
     */
    private void previousPage() {
        int position = pagerAdapter.previousPosition(viewPager.getCurrentItem());
        viewPager.setCurrentItem(position);
    }


    private void applySeekTarget() {
        showPage(seekTarget);
    }

    /**
     * Removing before posting keeps at most one pending jump; seekTarget is read when the runnable
     * runs, not when it is posted.
     */
    private void scheduleSeek(int target, int delay) {
        handler.removeCallbacks(pageRunnable);
        seekTarget = target;
        handler.postDelayed(pageRunnable, delay);
    }

    private void notifyReachStart() {
        if (listener != null) {
            listener.onReachStart();
        }
    }

    private void notifyPageChanged(int oldPage, int newPage) {
        if (listener != null) {
            listener.onPageChanged(oldPage, newPage);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final int currentPage = this.getCurrentPage();
        // Skipped before setDataSource, while getCurrentPage is -1, or without a data store;
        // onPause makes the same save.
        if (currentPage > -1 && dataStore != null) {
            dataStore.saveSavedPage(getActivity(), currentPage);
        }
    }

    @Override
    public void onPause() {
        final int currentPage = this.getCurrentPage();
        if (currentPage > -1 && dataStore != null) {
            dataStore.saveSavedPage(getActivity(), currentPage);
        }
        super.onPause();
    }

    /**
     * Converts the ViewPager's adapter position to a data-source index; returns -1 until both the
     * view and the adapter exist.
     */
    public int getCurrentPage() {
        return pagerAdapter != null && viewPager != null ?
                pagerAdapter.toPagePosition(viewPager.getCurrentItem()) :
                -1;
    }

    /**
     * Must run after onViewCreated, since it writes to the pager, counter and seek bar, and after
     * setDataStore if the saved page should be restored. The seek bar range of 0 to count minus
     * one matches the page indexes.
     */
    protected void setDataSource(MBViewerDataSource dataSource) {
        this.dataSource = dataSource;

        pagerAdapter = new MBViewerPagerAdapter(getChildFragmentManager(), this.dataSource, false);
        String totalPageNum = getString(R.string.total_page_num_label, this.dataSource.getCount());

        viewPager.setAdapter(pagerAdapter);
        totalPageNumView.setText(totalPageNum);
        seekBar.setMax(this.dataSource.getCount() - 1);

        if (dataStore != null) {
            initialPage = dataStore.loadSavedPage(getActivity());
            // A saved page at or beyond the count, as after switching to a shorter data source,
            // falls back to the first page.
            if (isOutOfRange(initialPage)) {
                initialPage = 0;
            }
        }

        showPage(initialPage);
    }

    /**
     * Converts the page to an adapter position and shows the counter 1-based; it does not itself
     * call onPageChanged or notifyPageChanged.
     */
    private void showPage(int page) {
        if (page != currentPage) {
            viewPager.setCurrentItem(pagerAdapter.toAdapterPosition(page));
            currentPage = page;
            pageNumView.setText(String.valueOf(page + 1));
            seekBar.setProgress(page);
        }
    }

    protected boolean isOutOfRange(int page) {
        return page >= getDataSource().getCount();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity receives onReachStart and onPageChanged only if it implements
        // ViewerListener; otherwise notifications are dropped.
        if (activity instanceof ViewerListener) {
            this.listener = (ViewerListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Posted through handler by scheduleSeek; reads seekTarget at run time.
     */
    protected class PageRunnable implements Runnable {
        @Override
        public void run() {
            applySeekTarget();
        }
    }
}
