/*
 * Shows the pages of an OMF book in two PageViews, a main one and a white background one, both fed
 * from one PageCache and sharing a PageState. open starts the parser, records the locator and
 * creates the page cache, so it must run before onCreateView, which builds the views, applies
 * orientation and reading direction and jumps to the locator. As the parser reports checked pages,
 * onProgress refreshes the adapters when scrolling is idle and preloads nearby pages. Scroll stops
 * and PageState callbacks update the current page and report page changes, spread changes and the
 * last page to the PageViewer listener.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.fragment.PageViewerFragment;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.omf.widget.RecyclerView;
import jp.velvaro.mdbooks.viewer.parser.OmfPage;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;
import jp.velvaro.mdbooks.viewer.parser.Parser;

public class PageFragment extends PageViewerFragment
        implements PageState.Listener, OmfParser.Listener, Parser.Listener {
    /**
     * Package-visible so the Icepick injector can save and restore it.
     */
    OmfParser omfParser;

    private PageViewer.Listener viewerListener;

    private PageState pageState;
    private PageLocator pageLocator;
    private PageAdapter pageAdapter, backgroundAdapter;
    private PageCache pageCache;
    private PageLayoutManager layoutManager;
    private PageView pageView, backgroundView;
    /**
     * Set when parsing progress arrives mid-scroll; the adapters are refreshed on the next idle
     * scroll state.
     */
    private boolean needsRefresh;

    private void setupViews() {
        // Requires pageCache, so open must have run. Both adapters share pageState and pageCache;
        // the last constructor argument is false for the main adapter and true for the background
        // one, and only the main adapter receives reduced pages as the CacheListener.
        FragmentActivity activity = getActivity();
        pageState = new PageState(activity);
        pageState.setListener(this);
        // メインの表示領域
        pageView = new PageView(activity);
        pageView.setListener(viewListener);
        pageAdapter = new PageAdapter(omfParser, pageState, pageCache, false);
        pageAdapter.setListener(adapterListener);
        pageView.setAdapter(pageAdapter);
        pageCache.setCacheListener(pageAdapter);
        layoutManager = new PageLayoutManager(activity);
        pageView.setLayoutManager(layoutManager);
        pageView.setOnScrollListener(scrollListener);
        // 背面の表示領域
        backgroundView = new PageView(activity);
        backgroundView.setListener(viewListener);
        backgroundView.setBackgroundColor(Color.WHITE);
        backgroundAdapter = new PageAdapter(omfParser, pageState, pageCache, true);
        backgroundAdapter.setListener(adapterListener);
        backgroundView.setAdapter(backgroundAdapter);
        // The background view gets its own layout manager, which updateLayout never changes.
        PageLayoutManager slave = new PageLayoutManager(activity);
        backgroundView.setLayoutManager(slave);
        backgroundView.setOnScrollListener(scrollListener);
        // メインのアダプターに背面の表示領域を設定
        pageAdapter.setBackgroundView(backgroundView);
    }

    private void applyPageState() {
        pageState.setLeftToRight(omfParser.isLeftToRight());
        boolean isPortrait = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        pageState.setPortrait(isPortrait);
        pageAdapter.refresh();
        updateLayout();
    }

    private void updateLayout() {
        // Spread mode lays the main view out horizontally, otherwise vertically; a centered spread
        // reverses the layout.
        layoutManager.setOrientation(pageState.isSpreadEnabled() ? PageLayoutManager.HORIZONTAL : PageLayoutManager.VERTICAL);
        layoutManager.setReversed(pageState.isSpreadCentered());
    }

    /**
     * In spread mode with whole spreads shown, the current page can be the first page of a spread, so
     * the spread's last page is tested instead. For example, with a spread of pages 8 and 9 out of
     * 10, page 8 counts as the end.
     */
    private void notifyIfLastPage() {
        int currentPage = (int) getCurrentPage();
        if (pageState.isPageSpread() && !pageState.isSpreadDual()) {
            OmfPage page = omfParser.getPage(currentPage);
            List<OmfPage> spread = omfParser.getSpread(page.getSpreadIndex());
            currentPage = spread.get(spread.size() - 1).getIndex();
        }
        // getPageCount is the parser's total, so the end is reported only on the book's final
        // page, even while parsing continues.
        if (currentPage == getPageCount() - 1) {
            // 最終ページに到達
            viewerListener.onReachEnd();
        }
    }

    //--- Page Viewer Fragment ------------------------------------------------

    @Override
    public String getTitle() {
        // null:Activityのタイトルを変更しない
        return null;
    }

    /**
     * 表示モードをPageStateに設定する
     */
    @Override
    public void setDisplayEnabled(boolean enabled) {
        pageState.setPageSpread(enabled);
    }

    @Override
    public void onParsed(Parser parser, Exception error) {
        // Unused
    }

    @Override
    public void open(Context context, ContentReader reader, PageLocator location, String cacheData) {
        omfParser.start(reader, this);
        pageLocator = location;
        // Before the views exist, goToPage returns at once because pageAdapter is null;
        // onCreateView repeats the jump once the views are built.
        goToLocator(pageLocator, false);
        // ページキャッシュを生成
        this.pageCache = new PageCache(omfParser);
        this.viewerListener.onParseFinished(PageViewer.ParseResult.SUCCEEDED, null);
    }

    @Override
    public void setListener(PageViewer.Listener listener) {
        this.viewerListener = listener;
    }

    /**
     * ページ番号を指定して移動
     * @param pageIndex 指定ページ番号
     * @param animated アニメーションの有効化
     */
    @Override
    public void goToPage(long pageIndex, boolean animated) {
        // Ignores calls before the views exist, negative indexes and indexes at or beyond the
        // parser's page count.
        if (pageAdapter == null || pageIndex < 0) return;
        if (omfParser.getPageCount() <= pageIndex) return;
        if (animated) {
            // Animated moves go through moveToPage, which clamps to the delivered range and
            // scrolls the main view.
            moveToPage(pageIndex, false);
        } else {
            // ページをすぐに表示させる
            int page = (int) pageIndex;
            // In spread mode the view position is the page's spread index, while PageState still
            // gets the page index.
            if (pageState.isPageSpread()) {
                page = omfParser.getPage((int) pageIndex).getSpreadIndex();
            }
            pageState.setPageIndex((int) pageIndex);
            pageView.jumpToPage(page);
        }
    }

    @Override
    public void goToLocator(PageLocator pageLocator, boolean animated) {
        if (pageLocator != null && pageLocator.getPageIndex() != null) {
            goToPage(pageLocator.getPageIndex().intValue(), animated);
        }
    }

    public void setOmfParser(OmfParser parser) {
        omfParser = parser;
    }

    @Override
    public boolean loadImage(final ImageView imageView, PageLocator pageLocator) {
        // ページの画像を読み込む（取得完了後コールバックされる）
        pageCache.loadPage(pageLocator.getPageIndex().intValue(), false,
                new PageCache.LoadListener() {
                    // Full-size images are requested; a cached one arrives synchronously,
                    // otherwise on the UI thread after decoding, possibly as null.
                    @Override public void onBitmapReady(Bitmap bitmap, int width, int height) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
        // Returns before the image is set, since loading continues asynchronously.
        return true;
    }

    /**
     * 解析済みページ数の更新
     */
    @Override
    public void onProgress(int checked) {
        // Only the main view's scroll state decides; a refresh during scrolling is deferred
        // through needsRefresh.
        if (pageView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            pageAdapter.refresh();
            backgroundAdapter.refresh();
        } else {
            // スクロール停止後に更新する
            needsRefresh = true;
        }
        viewerListener.onPageCountChanged(getPageCount(), checked);
        // pageCache is null before open and after onDestroyView; passing checked lets preloading
        // start only for pages the parser has reached.
        if (pageCache != null) {
            pageCache.preloadPages((int) getCurrentPage(), checked);
        }
    }

    private PageAdapter.Listener adapterListener = new PageAdapter.Listener() {
        @Override
        public void onTouch(View view, MotionEvent event) {
            viewerListener.onTap(event.getX(), event.getY());
        }
    };

    /**
     * 読み込み済みの範囲内で指定ページまでスクロールする
     * @param pageIndex ページ番号
     * @param smooth 背景のスクロールを行う場合はtrue
     */
    @Override
    public void moveToPage(long pageIndex, boolean smooth) {
        // The target is clamped to the pages delivered so far: for a range of 3 to 10, a request
        // for 15 becomes 10 and one for 1 becomes 3.
        if (pageIndex < pageCache.getMinIndex()) {
            pageIndex = pageCache.getMinIndex();
        } else if (pageCache.getMaxIndex() < pageIndex) {
            pageIndex = pageCache.getMaxIndex();
        }
        viewerListener.onPageChanged(pageIndex);
        // Jumps of more than two pages mark PageState as scrolling; the scroll listener clears
        // this once the scroll is no longer settling.
        if (Math.abs(pageIndex - getCurrentPage()) > 2) {
            pageState.setScrolling(true);
        }
        int page = (int) pageIndex;
        if (pageState.isPageSpread()) {
            page = omfParser.getPage((int) pageIndex).getSpreadIndex();
        }
        // smooth selects the background view, whose stop then makes the main view jump to the same
        // page in spread mode.
        if (smooth) {
            backgroundView.scrollToPage(page);
        } else {
            pageView.scrollToPage(page);
        }
    }

    //--- Scroll listener ---

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            boolean isStopped = newState == RecyclerView.SCROLL_STATE_IDLE;
            boolean isSettling = newState == RecyclerView.SCROLL_STATE_SETTLING;
            // Any state other than SETTLING, DRAGGING included, clears the scrolling flag.
            if (!isSettling) {
                // 慣性スクロール中以外はスクロール状態を解除
                pageState.setScrolling(false);
            }
            if (isStopped) {
                // The page under the center of the stopped view becomes the current page; with no
                // center view the rest of the listener is skipped.
                PageLayoutManager manager = (PageLayoutManager) recyclerView.getLayoutManager();
                ViewGroup centerView = (ViewGroup) manager.findCenterView();
                if (centerView == null) return;
                // Relies on each page item holding a PageImageView tagged "imageView".
                int pageIndex = ((PageImageView) centerView.findViewWithTag("imageView"))
                        .getPageIndex();
                pageState.setPageIndex(pageIndex);
                // When the background view stops in spread mode, the main view jumps to the same
                // page, whose spread is the adapter position when pages are shown in spreads.
                if (pageState.isSpreadEnabled() && recyclerView == backgroundView) {
                    pageView.jumpToPage(pageState.isPageSpread() ? omfParser.getPage(pageIndex).getSpreadIndex() : pageIndex);
                }
                // The background adapter is notified only in spread mode.
                pageAdapter.notifyPageChanged();
                if (pageState.isSpreadEnabled()) {
                    backgroundAdapter.notifyPageChanged();
                }
                if (needsRefresh) {
                    needsRefresh = false;
                    pageAdapter.refresh();
                    backgroundAdapter.refresh();
                }
            }
            // Only the start of a drag counts as user interaction.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                viewerListener.onUserInteraction();
            }
        }
    };

    private PageView.Listener viewListener = new PageView.Listener() {
        @Override
        public void onReachedEnd() {
            notifyIfLastPage();
        }
    };

    //--- Page state listener

    /**
     * Activityのレイアウト変更による、見開き表示の変化
     */
    @Override
    public void onSpreadChanged(boolean isSpread) {
        // Adapter positions differ between single pages and spreads, so the adapter's cache is
        // dropped, pages are invalidated and the current page is shown again immediately before
        // the layout is updated.
        pageAdapter.clearCache();
        pageAdapter.invalidatePages();
        goToPage(getCurrentPage(), false);
        updateLayout();
        viewerListener.onSpreadChanged(isSpread);
    }

    @Override
    public void onPageChanged(int pageIndex) {
        viewerListener.onPageChanged(pageIndex);
        notifyIfLastPage();
    }

    //--- Properties ----------------------------------------------------------

    @Override
    public boolean hasPrevious() {
        return omfParser.isLeftToRight();
    }

    @Override
    public boolean hasNext() {
        return pageState.isPageSpread();
    }

    @Override
    public ArrayList<PageLocator> getToc() {
        return omfParser.getTableOfContents();
    }

    @Override
    public long getCurrentPage() {
        return pageState.getPageIndex();
    }

    @Override
    public PageLocator getCurrentLocator() {
        return BasePageLocator.builder().pageIndex(getCurrentPage()).build();
    }

    public long getPageCount() {
        return omfParser.getPageCount();
    }

    //--- Lifecycle -----------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        boolean isPortrait = newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Acts only when the orientation really changed, updating PageState and the main layout
        // without refreshing the adapter.
        if (isPortrait != pageState.isPortrait()) {
            pageState.setPortrait(isPortrait);
            updateLayout();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore the fragment's state here
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // setupViews needs pageCache and omfParser from open; goToLocator now succeeds because
        // pageAdapter exists.
        setupViews();
        applyPageState();
        goToLocator(pageLocator, false);
        // The fragment becomes the parser's listener again so it receives onProgress.
        omfParser.setListener(this);
        viewerListener.onPageCountChanged(getPageCount(), omfParser.getCheckedCount());
        // Only pageView is returned; backgroundView is handed to the main adapter in setupViews.
        return pageView;
    }

    /**
     * ページキャッシュの削除
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both the parser and the cache fields end up null here, so a later onCreateView needs
        // setOmfParser and open first.
        if (omfParser != null) {
            omfParser.reset();
            omfParser = null;
        }
        if (pageCache == null) {
            // Unparsed
        } else {
            // Only preload tasks are cancelled; tasks started by loadPage are not in that list.
            pageCache.cancelTasks();
            pageCache = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the fragment's state here
        Icepick.saveInstanceState(this, outState);
    }
}
