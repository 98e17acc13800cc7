/*
 * Drives the free tab of MainActivity under Robolectric against ApiServer, which is started once
 * for the whole class. Each test begins with a freshly set-up activity that has the free tab
 * selected and its root fragment visible. From there a test opens screens through the root's
 * buttons, list taps or activity.openLink, and reads the newest screen as the fragment in the
 * root's child container. Server answers arrive asynchronously, so every check goes through
 * waitFor, which alternates advancing the main looper with real sleeps until a condition yields a
 * value. Toasts, dialogs and started intents are checked through Robolectric shadows.
 */
package com.talvoro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talvoro.MainActivity;
import com.talvoro.R;
import com.talvoro.dialog.DescribeFreeSeriesDialogFragment;
import com.talvoro.dialog.DescribeOneShotDialogFragment;
import com.talvoro.item.CommentItem;
import com.talvoro.item.RankingItem;
import com.talvoro.utils.MedalManager;
import com.talvoro.view.tabs.TabRootFragment;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/** The free tab's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FreeTabTest {
    /**
     * Built anew for each test by openTheFreeTab.
     */
    private MainActivity activity;
    /**
     * The free tab's host fragment. Its child fragment manager holds the stack of screens the
     * tests open, and top() reads from it.
     */
    private TabRootFragment root;

    /**
     * Runs once before all tests, so every test talks to the same running server.
     */
    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Before
    public void openTheFreeTab() throws Exception {
        // setup() takes the activity through create, start and resume, so the tab buttons exist
        // before the click below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tabFree).performClick();
        // The free tab's host is registered under the class name of FreeFragment as its tag.
        root = (TabRootFragment) activity.getSupportFragmentManager().findFragmentByTag(FreeFragment.class.getName());
        // Waiting for the root fragment to be visible ensures the tab switch has committed before
        // a test taps its buttons.
        waitFor(() -> root.getRootFragment().isVisible());
    }

    /** Taps the free tab's button and waits for the screen it opens. */
    private <T extends Fragment> T open(int button, Class<T> screen) throws Exception {
        // Clicks the button on the root screen, then polls until the container's top is an
        // instance of the wanted class. Returning null on a mismatch keeps waitFor polling, so the
        // cast only runs on a match.
        root.getRootFragment().getView().findViewById(button).performClick();
        return screen.cast(waitFor(() -> screen.isInstance(top()) ? top() : null));
    }

    private Fragment top() {
        // Null until a screen has been added to fragment_container.
        return root.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Runs the main looper until the condition holds (a non-null, non-false answer), for at most 20 seconds. */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        // Each pass idles the looper for 50 ms of virtual time and then sleeps 50 ms of real time.
        // The sleep lets background work such as network calls progress, and the next idle
        // delivers what it posted back.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value;
            try {
                value = condition.call();
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                value = null;
            }
            // A Boolean condition must become true. Any other non-null value, such as a view or an
            // adapter, is returned so the caller can use it directly.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        // Reached only after all 400 passes have found the condition unmet.
        throw new AssertionError("timed out");
    }

    private static void click(ListView list, int position) {
        // performItemClick with a null view fires the list's item listener with the adapter's id
        // for that position, as a real tap would.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    private FreeBookShelfFragment shelfOf(String key) throws Exception {
        // Waits for a shelf screen on top and checks that it was opened for the given title key,
        // which the shelf receives in its FEATURE_URL argument.
        FreeBookShelfFragment shelf = (FreeBookShelfFragment) waitFor(() -> top() instanceof FreeBookShelfFragment ? top() : null);
        assertEquals(key, shelf.getArguments().getString("FEATURE_URL"));
        return shelf;
    }

    @Test
    public void titleIndexListsRunningThenClosedTitlesAndOpensATitlesShelfToShare() throws Exception {
        FreeBookTitleListFragment index = open(R.id.topSearch, FreeBookTitleListFragment.class);
        ListView list = index.getView().findViewById(R.id.titleListView);
        // The adapter is set only after the title list arrives from the server, so it is awaited.
        ListAdapter rows = waitFor(list::getAdapter);
        // The rows are: a header for running titles, three running titles, a header for closed
        // titles, then one closed title. Headers are RankingItems too, so every row has a title.
        String[] expected = {"配信中作品", "風のとおり道", "図書室の恋", "ねこ課長", "配信終了作品", "海の見える駅"};
        assertEquals(expected.length, rows.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((RankingItem) rows.getItem(i)).getTitle());
        }
        // Position 4 is the closed-titles header, which the adapter reports as not tappable.
        assertFalse(rows.isEnabled(4));

        // Position 1 is the first running title, whose key is kaze.
        click(list, 1);
        FreeBookShelfFragment shelf = shelfOf("kaze");
        // The shelf shows its book grid in its first child fragment, which exists only after the
        // shelf has loaded.
        GridView grid = waitFor(() -> shelf.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.bookshelfGrid));
        assertEquals(3, grid.getAdapter().getCount());
        // Building the third cell directly checks its label without laying out the grid.
        View cell = grid.getAdapter().getView(2, null, grid);
        assertEquals("第3巻", ((TextView) cell.findViewById(R.id.cellTitle)).getText().toString());

        // Sharing the title: its share text, with its hash tag for Twitter.
        activity.findViewById(R.id.bookshelfShare).performClick();
        // The share button shows a chooser dialog; choosing its first item starts the intent
        // checked below.
        AlertDialog chooser = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        shadowOf(chooser).clickOnItem(0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("「風のとおり道」を無料で読んでいます。 #風のとおり道", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void genreOpensItsFeaturePageWhoseTitleLinksOpenTheShelf() throws Exception {
        FreeGenreFragment genres = open(R.id.topGenre, FreeGenreFragment.class);
        ListView list = genres.getView().findViewById(R.id.titleListView);
        // Three genres are listed, and each row's view is a plain TextView.
        ListAdapter rows = waitFor(list::getAdapter);
        assertEquals(3, rows.getCount());
        assertEquals("アクション", ((TextView) rows.getView(0, null, list)).getText().toString());

        // Tapping the first genre opens its feature page in a WebView.
        click(list, 0);
        FreeFeatureFragment feature = (FreeFeatureFragment) waitFor(() -> top() instanceof FreeFeatureFragment ? top() : null);
        WebView page = feature.getView().findViewById(R.id.webView);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page is loaded from the static host with query parameters, one of which is
        // app=android.
        assertTrue(url, url.startsWith("https://static.freecomics.example/api/v1/genres/action.html?") && url.contains("app=android"));

        // Calling the page's WebViewClient directly with an app-scheme link simulates a tap on a
        // title link; the client must open the shelf for the key at the end of the path.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "comicreader:///book_titles/kaze");
        shelfOf("kaze");
    }

    @Test
    public void commentsShowTheServersAndAPostedCommentComesFirst() throws Exception {
        open(R.id.topSearch, FreeBookTitleListFragment.class);
        ListView titles = waitFor(() -> activity.findViewById(R.id.titleListView));
        waitFor(titles::getAdapter);
        // Position 2 is the running title keyed koi.
        click(titles, 2);
        FreeBookShelfFragment shelf = shelfOf("koi");
        // The shelf's tab buttons are used only after its first child fragment has been added.
        waitFor(() -> shelf.getChildFragmentManager().getFragments().size() > 0);
        shelf.getView().findViewById(R.id.freeBookshelfTabComment).performClick();
        ListView comments = waitFor(() -> shelf.getView().findViewById(R.id.bookshelfCommentListView));
        // The server starts with exactly one comment for koi.
        waitFor(() -> comments.getAdapter().getCount() == 1);
        assertEquals("絵がきれい。", ((CommentItem) comments.getAdapter().getItem(0)).message);

        // The comment list's parent holds the rating label, the input and the submit button.
        View page = (View) comments.getParent();
        ((TextView) page.findViewById(R.id.bookshelfCommentStar)).setText("★4");
        ((EditText) page.findViewById(R.id.bookshelfCommentInput)).setText("胸が痛い");
        page.findViewById(R.id.bookshelfCommentSubmit).performClick();
        // The posted comment is at position 0 right after the click, with id -1, a rating of 4
        // read from the star label's text, and the typed message.
        CommentItem posted = (CommentItem) comments.getAdapter().getItem(0);
        assertEquals(-1, posted.id);
        assertEquals(4, posted.rating);
        assertEquals("胸が痛い", posted.message);
        assertEquals("", ((EditText) page.findViewById(R.id.bookshelfCommentInput)).getText().toString());
        // The success toast is awaited because it may appear after the click returns.
        assertEquals("コメントを投稿しました。", waitFor(ShadowToast::getTextOfLatestToast));

        // The server keeps it: a new comment page lists it first.
        ListView reloaded = waitFor(() -> {
            // commitNow adds a new comment fragment for koi to tabContent synchronously, so its
            // view can be read at once. If that read throws, waitFor retries with another new
            // fragment.
            BookTitleCommentFragment again = BookTitleCommentFragment.newInstance("koi");
            activity.getSupportFragmentManager().beginTransaction().add(R.id.tabContent, again).commitNow();
            return again.getView().findViewById(R.id.bookshelfCommentListView);
        });
        // Two comments are expected: the server's original and the one just posted, with the new
        // one first.
        waitFor(() -> reloaded.getAdapter().getCount() == 2);
        assertEquals("胸が痛い", ((CommentItem) reloaded.getAdapter().getItem(0)).message);
        assertEquals(4, ((CommentItem) reloaded.getAdapter().getItem(0)).rating);
    }

    @Test
    public void errorStatusesShowTheErrorOnTheTitleIndexGenresAndShelf() throws Exception {
        // failNext makes the next request whose path matches the pattern answer with status 500.
        ApiServer.failNext("/api/v1/book_titles\\.json", 500);
        open(R.id.topSearch, FreeBookTitleListFragment.class);
        assertEquals("エラーが発生しました。", waitFor(ShadowToast::getTextOfLatestToast));
        // The title index is popped so that the root's buttons can be reached again.
        root.popChildBackStack();
        waitFor(() -> root.getRootFragment().isVisible());

        // Resetting ensures the next toast check cannot pass on the toast already shown.
        ShadowToast.reset();
        ApiServer.failNext("/api/v1/genres\\.json", 500);
        open(R.id.topGenre, FreeGenreFragment.class);
        assertEquals("エラーが発生しました。", waitFor(ShadowToast::getTextOfLatestToast));

        ShadowToast.reset();
        ApiServer.failNext("/api/v1/book_titles/kaze/books\\.json", 500);
        // The link opens the shelf directly, and its book-list request is the one set to fail.
        activity.openLink("comicreader:///book_titles/kaze");
        shelfOf("kaze");
        assertEquals("エラーが発生しました。", waitFor(ShadowToast::getTextOfLatestToast));
    }

    /** Pops the screen just opened before any answer to it comes, then lets the answers come. */
    private void leave() throws Exception {
        // Pending transactions run first so that the screen just requested is really on the stack;
        // otherwise the pop could run before the add.
        root.getChildFragmentManager().executePendingTransactions();
        root.getChildFragmentManager().popBackStackImmediate();
        waitFor(() -> root.getRootFragment().isVisible());
        // About a second of virtual and real time lets late answers reach the popped screen. The
        // test passes as long as handling them throws nothing.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void answersComingAfterTheScreenWasLeftAreDropped() throws Exception {
        // The genre list's request is still in flight when leave pops the screen.
        root.getRootFragment().getView().findViewById(R.id.topGenre).performClick();
        leave();
        activity.openLink("comicreader:///book_titles/koi");
        leave();

        // the comments' load fails (the answer is no list), and a comment is posted (to another title)
        activity.openLink("comicreader:///book_titles/koi");
        FreeBookShelfFragment shelf = shelfOf("koi");
        waitFor(() -> shelf.getChildFragmentManager().getFragments().size() > 0);
        // The request succeeds at HTTP level, but its body is not what the comment list loads.
        ApiServer.failNext("/api/v1/book_titles/koi/comments\\.json", 200);
        shelf.getView().findViewById(R.id.freeBookshelfTabComment).performClick();
        waitFor(() -> shelf.getView().findViewById(R.id.bookshelfCommentListView));
        leave();
        activity.openLink("comicreader:///book_titles/kaze");
        FreeBookShelfFragment again = shelfOf("kaze");
        waitFor(() -> again.getChildFragmentManager().getFragments().size() > 0);
        again.getView().findViewById(R.id.freeBookshelfTabComment).performClick();
        ListView comments = waitFor(() -> again.getView().findViewById(R.id.bookshelfCommentListView));
        waitFor(() -> comments.getAdapter().getCount() > 0);
        View page = (View) comments.getParent();
        ((EditText) page.findViewById(R.id.bookshelfCommentInput)).setText("また読みたい");
        page.findViewById(R.id.bookshelfCommentSubmit).performClick();
        // Leaving right after submitting means the post's answer arrives at a screen that is gone.
        leave();
    }

    @Test
    public void oneShotTitleShowsItsListWithCoinAndMedalCountsThatFollowAGiftAndItsNoticeOnce() throws Exception {
        FreeBookTitleListFragment index = open(R.id.topSearch, FreeBookTitleListFragment.class);
        ListView list = index.getView().findViewById(R.id.titleListView);
        waitFor(list::getAdapter);
        // Position 3 is the title keyed neko, which shows a one-shot notice.
        click(list, 3);
        FreeBookShelfFragment shelf = shelfOf("neko");
        BookListViewFragment books = (BookListViewFragment) waitFor(() -> shelf.getChildFragmentManager().getFragments().get(0));
        // On first opening, the notice is shown through the shelf's child fragment manager under
        // the tag describeDialog.
        DescribeOneShotDialogFragment notice = (DescribeOneShotDialogFragment) waitFor(() -> shelf.getChildFragmentManager().findFragmentByTag("describeDialog"));
        TextView credit = books.getView().findViewById(R.id.menuCredit);
        waitFor(() -> credit.getText().length() > 0);
        assertEquals("0", credit.getText().toString());
        TextView freeMedals = books.getView().findViewById(R.id.menuFreeMedal);
        assertEquals("0", freeMedals.getText().toString());
        // The free-medal count follows the broadcast: once the idle delivers it, the count goes
        // from 0 to 4.
        MedalManager.grantFreeMedals(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", freeMedals.getText().toString());

        // Closing the notice records it as shown, so reopening the title must not show it again.
        notice.getDialog().findViewById(R.id.buttonClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DescribeOneShotDialogFragment.isDescriptionShown(activity));
        // After the pop, the index and its list are the same instances as before, so the list can
        // be tapped again.
        root.popChildBackStack();
        click(list, 3);
        // The new shelf must be a different instance from the one just popped.
        FreeBookShelfFragment again = (FreeBookShelfFragment) waitFor(() -> top() != shelf && top() instanceof FreeBookShelfFragment ? top() : null);
        waitFor(() -> again.getChildFragmentManager().getFragments().size() > 0);
        assertEquals(null, again.getChildFragmentManager().findFragmentByTag("describeDialog"));
    }

    @Test
    public void homePagesShowTheServersPagesWithTheSeriesNoticeOnceAndTheirTitleLinksOpenTheShelf() throws Exception {
        FreeFragment free = (FreeFragment) root.getRootFragment();
        // The free tab's root hosts a pager, and its first child fragment is the home page.
        FreeHomeFragment home = (FreeHomeFragment) waitFor(() -> free.getChildFragmentManager().getFragments().get(0));
        WebView homePage = home.getView().findViewById(R.id.webView);
        String url = waitFor(() -> shadowOf(homePage).getLastLoadedUrl());
        assertTrue(url, url.startsWith("https://static.freecomics.example/api/v1/home/index.html?") && url.contains("app=android"));

        // The right segment button moves the pager to the series home page.
        free.getView().findViewById(R.id.activity_store_segmentcontrol_rightbutton).performClick();
        View pager = free.getView().findViewById(R.id.fragment_free_viewpager);
        // Frames drawn while the pager scrolls (no frame is drawn here on its own).
        DescribeFreeSeriesDialogFragment notice = (DescribeFreeSeriesDialogFragment) waitFor(() -> {
            pager.computeScroll();
            // The series notice appears in the free fragment's child manager under describeDialog
            // once the series page is reached.
            return free.getChildFragmentManager().findFragmentByTag("describeDialog");
        });
        // The series page is the pager's second child fragment, loaded from a different static
        // host than the free home.
        FreeSeriesHomeFragment series = (FreeSeriesHomeFragment) free.getChildFragmentManager().getFragments().get(1);
        String seriesUrl = shadowOf((WebView) series.getView().findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(seriesUrl, seriesUrl.startsWith("https://static.comicapp.example/serial_api/v1/home/index.html?"));
        notice.getDialog().findViewById(R.id.buttonClose).performClick();
        // Closing the notice records it as shown.
        waitFor(() -> DescribeFreeSeriesDialogFragment.isDescriptionShown(activity));
        // Switching left and then right revisits the series page. The loop scrolls and idles for a
        // second so that any notice would have had time to appear.
        free.getView().findViewById(R.id.activity_store_segmentcontrol_leftbutton).performClick();
        free.getView().findViewById(R.id.activity_store_segmentcontrol_rightbutton).performClick();
        for (int i = 0; i < 20; i++) {
            pager.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(null, free.getChildFragmentManager().findFragmentByTag("describeDialog"));

        // A title link on the free home page must open that title's shelf.
        shadowOf(homePage).getWebViewClient().shouldOverrideUrlLoading(homePage, "comicreader:///book_titles/koi");
        shelfOf("koi");
    }

    @Test
    public void freeTitleLinkFromAnotherTabOpensItsShelfInTheFreeTab() throws Exception {
        activity.findViewById(R.id.tabHome).performClick();
        // Sent while the home tab is selected, this link uses a host name rather than an empty
        // host.
        activity.openLink("comicreader://freetime.comicreader.example/book_titles/kaze");
        shelfOf("kaze");
        // Handling the link also switches the checked tab to the free tab.
        assertTrue(((RadioButton) activity.findViewById(R.id.tabFree)).isChecked());
    }
}
