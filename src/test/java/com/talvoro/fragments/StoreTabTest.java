/*
 * Robolectric tests of the store tab, covering recommendations and banners, rankings, genres,
 * magazines, keyword search and book details, reached by taps, deep links and fragment calls on
 * MainActivity against ApiServer. Each test starts the server and opens the store tab through
 * openStoreTabAgain. Some tests call it again after changing the cache or queuing a failure with
 * ApiServer.failNext, so that a new activity fetches afresh. The private settle advances the main
 * looper in 50 ms steps while sleeping in real time, so network replies can land, and tap and
 * tapRow settle for two seconds after each click. texts and fragments walk the view and fragment
 * trees to find what is shown.
 */
package com.talvoro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;
import com.talvoro.MainActivity;
import com.talvoro.R;
import com.talvoro.models.Store;
import com.talvoro.models.User;
import com.talvoro.utils.CacheManager;
import com.talvoro.utils.DBHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/** The store tab's jobs, tapped through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StoreTabTest {

    /**
     * Kept so tests can pause, stop, restart or destroy the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openStoreTab() throws Exception {
        ApiServer.start();
        openStoreTabAgain();
    }

    private void openStoreTabAgain() {
        // Sets both fields, so every later helper works on the new activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        tap(R.id.tabStore);
    }

    @Test
    public void recommendationsShowOpenFeaturesAndBannersOpenTheirFeature() {
        List<String> texts = texts();
        assertTrue(texts.contains("冬の一気読み特集"));
        assertTrue(texts.contains("ミステリー特集"));
        assertFalse("opens in 60 days", texts.contains("春の新刊特集"));

        // The carousel loops over the two banners: the second one is at every odd position.
        RecyclerView banners = (RecyclerView) activity.findViewById(R.id.headerReccomendView);
        // Stops at the first matching child, so exactly one banner is clicked.
        for (int i = 0; i < banners.getChildCount(); i++) {
            if (banners.getChildAdapterPosition(banners.getChildAt(i)) % 2 == 1) {
                banners.getChildAt(i).performClick();
                break;
            }
        }
        settle(2);
        // The clicked banner opens its feature, whose books are then among the shown texts.
        assertEquals("ミステリー特集", text(R.id.store_activity_title));
        assertTrue(texts().contains("鉄道探偵ハル 1巻（週刊少年ブレイブ）"));
    }

    @Test
    public void aRefreshPutsItsBannersInTheShownCarouselAndTurnsThem() {
        LoopRecyclerViewPager banners = (LoopRecyclerViewPager) activity.findViewById(R.id.headerReccomendView);
        RecyclerView.Adapter<?> before = banners.getAdapter();
        // onRefresh is called on the first RecommendPagerFragment found, without a swipe.
        fragments(RecommendPagerFragment.class).get(0).onRefresh();
        settle(1);
        // A refresh gives the carousel a new adapter instance.
        assertNotSame(before, banners.getAdapter());
        assertBannersTurnOnce(banners);
    }

    @Test
    public void afterLeavingAndComingBackTheBannersTurnOnceEveryThreeSeconds() {
        // After the stop and restart, the carousel must still move exactly one step in the next
        // 3.5 seconds.
        controller.pause().stop();
        settle(1);
        controller.restart().resume();
        settle(1);
        assertBannersTurnOnce((LoopRecyclerViewPager) activity.findViewById(R.id.headerReccomendView));
    }

    private static void assertBannersTurnOnce(LoopRecyclerViewPager banners) {
        int shown = banners.getActualCurrentPosition();
        // 3500 ms of looper clock passes one three-second mark but not the next one at 6000 ms, so
        // exactly one turn is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(shown + 1, banners.getActualCurrentPosition());
    }

    @Test
    public void anErrorStatusOnRefreshIsToldAndKeepsTheRecommendations() {
        // The next request to the home index path is answered with status 500.
        ApiServer.failNext("/store_api/v1/home/index\\.json", 500);
        fragments(RecommendPagerFragment.class).get(0).onRefresh();
        settle(1);
        assertEquals("エラーが発生しました。", ShadowToast.getTextOfLatestToast());
        // The spinner stops even on failure, and the recommendations already shown stay.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeLayout)).isRefreshing());
        assertTrue(texts().contains("冬の一気読み特集"));
    }

    @Test
    public void recommendationsAnsweredAfterTheAppClosedAreDropped() {
        // The refresh starts and the activity is destroyed before its reply; with no assertion,
        // the test fails only if handling the late reply throws.
        fragments(RecommendPagerFragment.class).get(0).onRefresh();
        controller.pause().stop().destroy();
        settle(1);
    }

    @Test
    public void aFeatureKeepsItsTitleOnReturnFromOneOfItsBooks() {
        // A deep link opens feature 2 directly.
        activity.onLinkClicked("comicreader://store.comicreader.example/features/2");
        settle(2);
        tapRow(R.id.fragment_features_listview, 0);
        tap(R.id.activity_store_backbutton);
        // Going back from the book restores the feature's title rather than keeping the book's.
        assertEquals("ミステリー特集", text(R.id.store_activity_title));
    }

    @Test
    public void rankingTabsAreCachedForTheDayAndEachListsItsBooks() {
        tap(R.id.activity_store_segmentcontrol_rightbutton);
        ViewPager tabs = (ViewPager) activity.findViewById(R.id.fragment_ranking_pager);
        // Four ranking tabs, the last one titled 青年; the same four are cached by CacheManager.
        assertEquals(4, tabs.getAdapter().getCount());
        assertEquals("青年", tabs.getAdapter().getPageTitle(3));
        assertEquals(4, CacheManager.loadRankingCategories().size());

        tabs.setCurrentItem(3);
        settle(2);
        Store.Book first = null;
        for (RankingFragment f : fragments(RankingFragment.class)) {
            // The fragment whose RANKING_NAME is seinen holds page 3's books; first stays null if
            // no such fragment is found.
            if ("seinen".equals(f.getArguments().getString("RANKING_NAME"))) first = f.bookAdapter.getItem(0);
        }
        assertEquals("灰色の街 1巻（ヤングスチール）", first.full_name);

        tapRow(R.id.fragment_ranking_parger_lsitview, 0);
        assertEquals("星の剣士 1巻（週刊少年ブレイブ）", text(R.id.fragment_bookdetail_title));
    }

    @Test
    public void rankingPagesFollowTheServersCategoriesOverStaleCachedOnes() {
        // A one-tab cache is saved before a new activity opens the store tab.
        ArrayList<ArrayList<String>> stale = new ArrayList<>();
        stale.add(new ArrayList<>(Arrays.asList("seinen", "青年")));
        CacheManager.saveRankingCategories(stale);
        openStoreTabAgain();
        tap(R.id.activity_store_segmentcontrol_rightbutton);
        Set<String> pages = new HashSet<>();
        for (RankingFragment f : fragments(RankingFragment.class)) pages.add(f.getArguments().getString("RANKING_NAME"));
        // Only ranking fragments created so far are counted; the test expects all and shonen from
        // the server, not the cached seinen.
        assertEquals(new HashSet<>(Arrays.asList("all", "shonen")), pages);
    }

    @Test
    public void anErrorStatusForTheRankingTabsIsToldAndKeepsTheCachedTabs() {
        ApiServer.failNext("/store_api/v1/rankings\\.json", 500);
        // A fresh activity, so the failed categories request is the one this activity makes.
        openStoreTabAgain();
        tap(R.id.activity_store_segmentcontrol_rightbutton);
        assertEquals("エラーが発生しました。", ShadowToast.getTextOfLatestToast());
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.fragment_ranking_pager)).getAdapter().getCount());
        // The failure keeps the four cached tabs and leaves the cache itself unchanged.
        assertEquals(4, CacheManager.loadRankingCategories().size());
    }

    @Test
    public void anErrorStatusForARankingIsToldAndLeavesItsPageEmpty() {
        ApiServer.failNext("/store_api/v1/rankings/seinen\\.json", 500);
        tap(R.id.activity_store_segmentcontrol_rightbutton);
        ((ViewPager) activity.findViewById(R.id.fragment_ranking_pager)).setCurrentItem(3);
        // Moving to page 3 loads the seinen ranking, whose request fails.
        settle(2);
        assertEquals("エラーが発生しました。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, seinen().bookAdapter.getCount());
    }

    @Test
    public void aRankingThatFailsAfterTheAppClosedIsDropped() {
        ApiServer.failNext("/store_api/v1/rankings/seinen\\.json", 500);
        tap(R.id.activity_store_segmentcontrol_rightbutton);
        ((ViewPager) activity.findViewById(R.id.fragment_ranking_pager)).setCurrentItem(3);
        // Destroyed before settling, so the failure arrives after the activity is gone; the test
        // passes if nothing throws.
        controller.pause().stop().destroy();
        settle(1);
    }

    private RankingFragment seinen() {
        for (RankingFragment f : fragments(RankingFragment.class)) {
            if ("seinen".equals(f.getArguments().getString("RANKING_NAME"))) return f;
        }
        // Returns null when no seinen page has been created.
        return null;
    }

    @Test
    public void anErrorStatusForTheGenresIsToldAndCachesNothing() {
        ApiServer.failNext("/store_api/v1/search/categories\\.json", 500);
        tap(R.id.store_activity_titlebar_right);
        assertEquals("エラーが発生しました。", ShadowToast.getTextOfLatestToast());
        // A failed genre fetch leaves the list empty and caches no categories.
        assertEquals(0, ((ListView) activity.findViewById(R.id.fragment_genre_list_listview)).getCount());
        assertEquals(0, CacheManager.loadCategories().size());
    }

    @Test
    public void genresAreCachedAndAGenreListsAllItsTitlesPageByPage() {
        tap(R.id.store_activity_titlebar_right);
        // Three genres come back and are cached.
        assertEquals(3, CacheManager.loadCategories().size());

        tapRow(R.id.fragment_genre_list_listview, 0);
        assertEquals("少年マンガ", text(R.id.store_activity_title));
        // Six titles at five a page: the second page comes when the first one's last row shows.
        assertEquals(6, distinctTitles(R.id.fragment_genredetail_list_listview));

        tapRow(R.id.fragment_genredetail_list_listview, 0);
        assertEquals("星の剣士", text(R.id.store_activity_title));
        // A title's page lists its three books.
        assertEquals(3, ((ListView) activity.findViewById(R.id.fragment_work_list_listview)).getCount());
    }

    @Test
    public void aMagazineListsAllItsTitlesPageByPage() {
        tap(R.id.activity_store_backbutton);
        // After the back tap the search list is shown, and its row 0 opens a magazine.
        tapRow(R.id.fragment_search_listview, 0);
        assertEquals("週刊少年ブレイブ", text(R.id.store_activity_title));
        assertEquals(6, distinctTitles(R.id.fragment_magazinebooklist_listview));
    }

    @Test
    public void anErrorStatusForTheMagazinesIsToldAndLeavesTheListEmpty() {
        ApiServer.failNext("/store_api/v1/search/magazines\\.json", 500);
        tap(R.id.activity_store_backbutton);
        assertEquals("エラーが発生しました。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) activity.findViewById(R.id.fragment_search_listview)).getCount());
    }

    @Test
    public void magazinesThatFailAfterTheAppClosedAreDropped() {
        ApiServer.failNext("/store_api/v1/search/magazines\\.json", 500);
        activity.findViewById(R.id.activity_store_backbutton).performClick();
        // Runs the back tap's fragment transaction at once; the looper is not idled before the
        // destroy.
        fragments(StoreFragment.class).get(0).getFragmentManager().executePendingTransactions();
        controller.pause().stop().destroy();
        settle(1);
    }

    @Test
    public void keywordSearchListsMatchingTitlesAndOpensTheirBooks() {
        tap(R.id.activity_store_backbutton);
        ((SearchView) activity.findViewById(R.id.activity_store_search_searchview)).setQuery("青木", true);
        // setQuery with submit set to true sends the search, and two seconds let the results load.
        settle(2);
        assertEquals(3, distinctTitles(R.id.fragment_search_result));

        tapRow(R.id.fragment_search_result, 1);
        assertEquals("宇宙配達便", text(R.id.store_activity_title));
    }

    @Test
    public void bookDetailShowsSeriesRedownloadDaysAndExpiry() {
        activity.onLinkClicked("comicreader://store.comicreader.example/books/B0002001");
        settle(2);
        assertEquals("鉄道探偵ハル 1巻（週刊少年ブレイブ）", text(R.id.fragment_bookdetail_title));
        assertEquals("鉄道探偵ハル 2巻（週刊少年ブレイブ）", text(R.id.fragment_bookdetail_series_2_title));
        // With no purchase row, the detail shows the redownload days and an empty expiry.
        assertEquals("3日", text(R.id.fragment_bookdetail_redownloadable_days));
        assertEquals("", text(R.id.fragment_bookdetail_redownload_expired_date));

        // A purchase row with a past download end makes the reopened detail show the expired text.
        purchase("B0002001", "2020-01-01T00:00:00.000+0900");
        activity.onLinkClicked("comicreader://store.comicreader.example/books/B0002001");
        settle(2);
        assertEquals("ダウンロード期限切れ", text(R.id.fragment_bookdetail_redownload_expired_date));

        purchase("B0002002", "2099-12-31T00:00:00.000+0900");
        activity.onLinkClicked("comicreader://store.comicreader.example/books/B0002002");
        settle(2);
        // The 2099-12-31 end at +0900 is 2099-12-30 15:00 UTC, so the shown day may be 30 or 31
        // depending on the time zone; the prefix accepts both.
        assertTrue(text(R.id.fragment_bookdetail_redownload_expired_date).startsWith("2099/12/3"));
    }

    /**
     * Inserts a purchase history row with a download limit of 3 and the given end time; only the
     * user, id, limit and end are set.
     */
    private void purchase(String mddcId, String downloadEnd) {
        User.PurchaseHistory history = new User().new PurchaseHistory();
        history.user_id = "test";
        history.mddc_id = mddcId;
        history.dl_limit = 3;
        history.download_end_time = downloadEnd;
        new DBHelper().insertPurchaseHistory(history);
    }

    private int distinctTitles(int listId) {
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) ids.add(((Store.BookTitle) list.getItemAtPosition(i)).mddc_id);
        // Fails if any title appears twice, as it would if a page were loaded twice.
        assertEquals("no title twice", list.getCount(), ids.size());
        return ids.size();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        settle(2);
    }

    private void tapRow(int listId, int n) {
        View list = activity.findViewById(listId);
        if (list instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) list;
            // Only rows on screen are children, so row n is child n minus the first visible
            // position; the row's item id is passed as a real click would pass it.
            a.performItemClick(a.getChildAt(n - a.getFirstVisiblePosition()), n, a.getItemIdAtPosition(n));
        } else {
            ((ViewGroup) list).getChildAt(n).performClick();
        }
        settle(2);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // Only TextViews that are shown count, so hidden views add no texts.
        if (v instanceof TextView && v.isShown()) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    private <T> List<T> fragments(Class<T> cls) {
        List<T> found = new ArrayList<>();
        collect(activity.getSupportFragmentManager(), cls, found);
        return found;
    }

    private static <T> void collect(FragmentManager fm, Class<T> cls, List<T> found) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) found.add(cls.cast(f));
            // Child fragment managers are walked only for fragments that have a host.
            if (f.getHost() != null) collect(f.getChildFragmentManager(), cls, found);
        }
    }

    /** Lets the main looper, its clock and the network threads run for the given time. */
    private static void settle(double seconds) {
        // The deadline is wall time: with quick idling, settle(2) makes about 40 rounds, each
        // sleeping 50 ms and moving the looper clock 50 ms, so both clocks advance about two
        // seconds.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        // A do-while, so at least one round runs even for zero seconds.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // An interrupt ends the settle early.
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }
}
