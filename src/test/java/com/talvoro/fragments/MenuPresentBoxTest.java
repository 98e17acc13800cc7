/*
 * Exercises the present box reached from the menu: using recovery, coin and medal presents; a
 * refusal for a present already used on the server; and a book present whose chosen volume is
 * stored as purchased and then listed in the purchase history. Before each test, the local
 * filelist table is cleared and the newcomer flag and timer are preset. The menu is then opened,
 * two presents are given on the server, and the box is opened once it lists four rows. use() taps
 * a row and answers its confirmation; tests then wait for the row's hidden flag or for the
 * server's answer.
 */
package com.talvoro.fragments;

import static com.talvoro.fragments.MenuScreens.api;
import static com.talvoro.fragments.MenuScreens.apiKey;
import static com.talvoro.fragments.MenuScreens.confirm;
import static com.talvoro.fragments.MenuScreens.idle;
import static com.talvoro.fragments.MenuScreens.latestDialog;
import static com.talvoro.fragments.MenuScreens.openMenu;
import static com.talvoro.fragments.MenuScreens.tap;
import static com.talvoro.fragments.MenuScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.talvoro.BookActivity;
import com.talvoro.MainActivity;
import com.talvoro.R;
import com.talvoro.item.BookItem;
import com.talvoro.item.PresentBoxItem;
import com.talvoro.utils.DBHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MenuPresentBoxTest {

    private MainActivity activity;
    /**
     * The present box's list; item() reads its rows from this list's adapter.
     */
    private ListView list;
    /**
     * The default shared preferences, where the presents' effects on the timer, coins and medals
     * are checked.
     */
    private SharedPreferences prefs;

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    /** A newcomer's box (a recovery and a book) plus a coin and a medal present: positions 0 to 3. */
    @Before
    public void openPresentBox() {
        MenuScreens.clearFilelist();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Starting the timer at 0 lets the recovery's effect be read as an exact value.
        prefs.edit().putBoolean("newcomerFlag", true).putLong("timer", 0).commit();
        activity = openMenu();
        // These presents are given after the menu is open, and the box load triggered below picks
        // them up as rows 2 and 3.
        ApiServer.givePresent(apiKey(), "coin");
        ApiServer.givePresent(apiKey(), "medal");
        tap(activity, R.id.menuPresentBox);
        list = (ListView) activity.findViewById(R.id.presentBoxItemList);
        // Four rows: recovery at 0, book at 1, coin at 2 and medal at 3.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
    }

    private PresentBoxItem item(int position) {
        return (PresentBoxItem) list.getAdapter().getItem(position);
    }

    /** Taps a row and answers yes to "use this item?". */
    private void use(int position) {
        // The id passed is 0; only the position selects the row.
        list.performItemClick(null, position, 0);
        idle();
        // confirm() answers the latest dialog and returns its message, which must be the use-item
        // question.
        assertEquals("このアイテムを使用しますか？", confirm());
    }

    @Test
    public void recoveryCoinAndMedalItemsApplyOnceAndStayUsed() {
        assertEquals("recovery", item(0).type);
        assertEquals("時間回復", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.cellTitle)).getText().toString());

        use(0);
        waitFor(() -> item(0).hidden);
        // 30 * 60 * 1000 is 1,800,000 ms, thirty minutes, added to a timer that started at 0.
        assertEquals(30 * 60 * 1000L, prefs.getLong("timer", 0));
        assertEquals("試し読み時間を回復しました。", shadowOf(latestDialog()).getMessage().toString());

        use(2);
        waitFor(() -> item(2).hidden);
        // The coin present adds 100 bonus coins to the starting 0.
        assertEquals(100, prefs.getInt("bonusCoinCount", 0));
        use(3);
        waitFor(() -> item(3).hidden);
        // The medal present adds one medal.
        assertEquals(1, prefs.getInt("spMedalCount", 0));

        // A used item no longer asks, and the server keeps it used.
        Dialog last = latestDialog();
        // Tapping the used coin row again must show no new dialog.
        list.performItemClick(null, 2, 0);
        idle();
        assertSame(last, latestDialog());
        // After the refresh reloads the box from the server, rows 0, 2 and 3 must come back
        // hidden, and the book at row 1 must still be unused.
        tap(activity, R.id.presentBoxRefresh);
        waitFor(() -> item(2) != null && item(2).hidden && item(0).hidden && item(3).hidden && !item(1).hidden);

        activity.onBackPressed();
        idle();
        // Back on the menu, the credit and medal counts reflect the presents just used.
        assertEquals("100", ((TextView) activity.findViewById(R.id.menuCredit)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.menuSpMedal)).getText().toString());
    }

    @Test
    public void anItemAlreadyUsedOnTheServerIsRefusedAndTheProgressCloses() throws Exception {
        // The coin present is used directly through the API, so the app's later attempt is
        // refused.
        api("https://api.comicservice.example").useItemByRangeKey(apiKey(), item(2).itemId).execute();

        use(2);
        Dialog progress = ShadowDialog.getLatestDialog();
        // After the refusal, the progress dialog closes, the row stays visible and no bonus coins
        // are added.
        waitFor(() -> !progress.isShowing());

        assertFalse(item(2).hidden);
        assertEquals(0, prefs.getInt("bonusCoinCount", 0));
    }

    @Test
    public void bookItemLetsTheUserChooseAVolumeThatIsThenPurchased() {
        assertEquals("book", item(1).type);
        use(1);
        ListView books = (ListView) activity.findViewById(R.id.bookItemList);
        // The book present lists three volumes to choose from.
        waitFor(() -> books != null && books.getAdapter() != null && books.getAdapter().getCount() == 3);

        // Choosing the second volume asks to receive one book.
        books.performItemClick(null, 1, 1);
        idle();
        assertEquals("1冊プレゼントを受け取ります。よろしいですか？", confirm());
        waitFor(() -> ((BookItem) books.getAdapter().getItem(1)).purchased);
        SQLiteDatabase db = new DBHelper(activity).openDatabase();
        // The chosen volume is stored under id 102 and key kaze with is_purchased set to 1.
        Cursor c = db.rawQuery("SELECT is_purchased FROM filelist WHERE id = 102 AND key = 'kaze'", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
        db.close();

        // A second dialog reports the book data as received; answering it returns to the box.
        assertEquals("書籍データを受け取りました。", confirm());
        waitFor(() -> activity.findViewById(R.id.presentBoxItemList) != null);
        ListView box = (ListView) activity.findViewById(R.id.presentBoxItemList);
        // The book row is hidden once the box has reloaded.
        waitFor(() -> box.getAdapter() != null && ((PresentBoxItem) box.getAdapter().getItem(1)).hidden);

        // The received book is in the free-app page of the purchase history; a tap opens it.
        activity.onBackPressed();
        idle();
        tap(activity, R.id.menuPurchaseHistory);
        ListView history = (ListView) activity.findViewById(R.id.fragment_trial_pager_listview);
        // The history's list shows exactly the one received book.
        waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
        history.performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the entry starts BookActivity with that book, id 102, in its BOOK extra.
        assertEquals(102, ((BookItem) open.getParcelableExtra("BOOK")).bookId);
    }
}
