/*
 * Exercises the free-serial screens of MainActivity against the local API server. It covers the
 * series page opened through a serial link, its episode rows, the favourites list, and how these
 * screens handle server errors and answers that arrive after they are left. openSeries builds the
 * activity on first use and keeps it in a field, so later calls in the same test reuse it. find
 * walks the fragment managers depth first to reach the visible fragment of a class. Realm history
 * and favourite rows are written directly before the screens read them, and ApiServer.failNext
 * makes the next matching request fail.
 */
package com.talvoro.fragments;

import static com.talvoro.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvoro.MainActivity;
import com.talvoro.R;
import com.talvoro.adapter.FreeSeriesFavoriteAdapter;
import com.talvoro.item.FavoriteSerialMixedLastEpisode;
import com.talvoro.models.EpisodeReadingHistory;
import com.talvoro.models.FavoriteSerial;
import com.talvoro.models.LastEpisode;
import com.talvoro.models.Serial;
import com.talvoro.view.MaxHeightListView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.ApiServer;

/**
 * The series page and the favourites list, opened from the main activity as a serial link opens them, against
 * the stand-in server (serial "yoru": episodes 1001-1004 open, 1001 free, 1005 not yet open).
 */
@RunWith(RobolectricTestRunner.class)
public class FreeSeriesFragmentTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    private MainActivity activity;

    /** Opens the series page as a serial link does and returns its view. */
    private View openSeries(String key) {
        // Keeping the activity in the field means a second openSeries in the same test opens its
        // page inside the same activity.
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openLink("comicreader://serial.comicreader.example/book_titles/" + key);
        settle(4);
        return find(activity.getSupportFragmentManager(), FreeSeriesFragment.class).getView();
    }

    /**
     * Depth-first search: each fragment is tested first, then its child fragments, so fragments
     * nested inside tabs are found. Only visible instances match, so hidden ones or ones left on
     * the back stack are skipped. Returns null when nothing matches.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.isVisible()) return cls.cast(f);
            T child = find(f.getChildFragmentManager(), cls);
            if (child != null) return child;
        }
        return null;
    }

    @Test
    public void seriesPageListsOpenEpisodesNewestFirstWithReadMarks() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // This history row for 1001 is what should mark the oldest episode as read.
        realm.createObject(EpisodeReadingHistory.class).realmSet$id(1001);
        realm.commitTransaction();
        realm.close();

        View page = openSeries("yoru");
        assertEquals("夜明けの騎士団", ((TextView) page.findViewById(R.id.fs_series_title)).getText().toString());
        assertEquals("無料連載中", ((TextView) page.findViewById(R.id.fs_state)).getText().toString());

        ListAdapter episodes = ((MaxHeightListView) page.findViewById(R.id.fs_series_list)).getAdapter();
        // Only the four open episodes are listed; 1005 is not yet open.
        assertEquals(4, episodes.getCount());
        Serial.BookTitle.Episode newest = (Serial.BookTitle.Episode) episodes.getItem(0);
        // With the newest first, position 3 holds the oldest open episode, 1001.
        Serial.BookTitle.Episode first = (Serial.BookTitle.Episode) episodes.getItem(3);
        assertEquals(1004, newest.id);
        assertFalse(newest.read);
        assertTrue("read in the history", first.read);
    }

    /** A row that showed a paid episode past its first week, reused for a free one in its first week. */
    @Test
    public void aReusedEpisodeRowShowsTheFreeEpisodesIconAndNoCoin() {
        ListView list = (MaxHeightListView) openSeries("yoru").findViewById(R.id.fs_series_list);
        ListAdapter episodes = list.getAdapter();
        // The fresh row is built with no convertView and serves as the reference. The reused row
        // is built for the same position on top of the view made for position 2, so leftover icon,
        // coin or text colour from that row would show up as a difference.
        View fresh = episodes.getView(1, null, list);
        View reused = episodes.getView(1, episodes.getView(2, null, list), list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.row_freeseries_new_icon).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.row_freeseries_coin).getVisibility());
        assertEquals(((TextView) fresh.findViewById(R.id.row_freeseries_free_until)).getCurrentTextColor(),
                ((TextView) reused.findViewById(R.id.row_freeseries_free_until)).getCurrentTextColor());
    }

    @Test
    public void favouriteToggleSavesTheSeriesAndTheListShowsIt() {
        openSeries("yoru").findViewById(R.id.fs_favorite).performClick();
        Realm realm = Realm.getDefaultInstance();
        // One FavoriteSerial row with id 1 shows that the toggle saved the series.
        assertEquals(1, realm.where(FavoriteSerial.class).equalTo("id", 1).findAll().size());
        realm.close();

        openSeries("kissa").findViewById(R.id.fs_favorite).performClick();
        // a favourite the server has no latest episode for is left out of the list
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // A favourite id written straight to Realm, which the server's latest-episodes answer has
        // no entry for.
        realm.createObject(FavoriteSerial.class).realmSet$id(99);
        realm.commitTransaction();
        realm.close();
        // the coming-soon notification's way in
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fromNotification", "goFavorite");
        // A new activity built from the notification intent replaces the field, and it should open
        // the favourites list.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(4);

        Fragment favorites = find(activity.getSupportFragmentManager(), FreeSeriesFavoriteFragment.class);
        StickyListHeadersListView list = (StickyListHeadersListView) favorites.getView().findViewById(R.id.fs_series_list);
        // Two rows, for the two series toggled above; the favourite with id 99 is left out.
        assertEquals(2, list.getAdapter().getCount());
    }

    /** A favourites row of an open series, reused for one whose free period is over. */
    @Test
    public void aReusedFavouritesRowKeepsNoTextsOfTheOpenSeries() {
        Date now = new Date();
        ArrayList<FavoriteSerialMixedLastEpisode> rows = new ArrayList<>();
        // The two rows differ only in free_to: three days ahead means still free, and three days
        // back means the free period is over. closes_at 400 days ahead keeps both open. 86400000
        // ms is one day.
        for (int days : new int[] {3, -3}) {
            LastEpisode last = new LastEpisode();
            last.short_title = "第4話";
            last.episode_title = "騎士の誓い";
            last.for_android = 1;
            last.closes_at = new Date(now.getTime() + 400 * 86400000L);
            last.free_to = new Date(now.getTime() + days * 86400000L);
            FavoriteSerialMixedLastEpisode row = new FavoriteSerialMixedLastEpisode(new FavoriteSerial(), last);
            row.updateStatus(now);
            rows.add(row);
        }
        FreeSeriesFavoriteAdapter adapter = new FreeSeriesFavoriteAdapter(RuntimeEnvironment.getApplication(), rows);
        // The row at position 1 is built on the view made for position 0, so any text of the open
        // series it failed to clear would remain.
        View reused = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("", ((TextView) reused.findViewById(R.id.row_freeseries_short_title)).getText().toString());
        assertEquals("", ((TextView) reused.findViewById(R.id.row_freeseries_free_until)).getText().toString());
    }

    @Test
    public void anErrorStatusShowsTheErrorOnTheFavouritesAndTheSeriesPages() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tabFree).performClick();
        settle(2);
        // The path is a regular expression, hence the escaped dot. Only the next matching request
        // answers 500.
        ApiServer.failNext("/serial_api/v1/latest_episodes\\.json", 500);
        activity.findViewById(R.id.fsFavorite).performClick();
        settle(4);
        assertEquals("エラーが発生しました。", ShadowToast.getTextOfLatestToast());

        // Both links request the same book_titles path, so each round injects its own failure.
        // Resetting the toast first ensures the toast checked was raised in that round.
        for (String link : new String[] {"book_titles/yoru", "full_list/yoru"}) {
            ShadowToast.reset();
            ApiServer.failNext("/serial_api/v1/book_titles/yoru\\.json", 500);
            activity.openLink("comicreader://serial.comicreader.example/" + link);
            settle(4);
            assertEquals("エラーが発生しました。", ShadowToast.getTextOfLatestToast());
        }
    }

    /** The series page, its full list and the favourites, each left before the server answers it. */
    @Test
    public void answersComingAfterTheSeriesPagesWereLeftAreDropped() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tabFree).performClick();
        settle(2);
        // null stands for opening the favourites through its button instead of a link.
        for (String link : new String[] {"book_titles/yoru", "full_list/yoru", null}) {
            if (link != null) {
                activity.openLink("comicreader://serial.comicreader.example/" + link);
            } else {
                activity.findViewById(R.id.fsFavorite).performClick();
            }
            FragmentManager tab = activity.getSupportFragmentManager().findFragmentByTag(FreeFragment.class.getName()).getChildFragmentManager();
            // Pending transactions are run so the page requested just above is actually added, and
            // the pop then leaves it before settle lets the server's answer arrive. There are no
            // assertions; the test fails only if handling a late answer throws.
            tab.executePendingTransactions();
            tab.popBackStackImmediate();
            settle(2);
        }
    }
}
