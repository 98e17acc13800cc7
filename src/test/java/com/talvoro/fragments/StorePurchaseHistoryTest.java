/*
 * Robolectric test of the store page of the purchase history. The @Before clears the database,
 * builds MainActivity and inserts three purchase rows through DBHelper. It then walks from the
 * menu to the purchase history and its right segment button to reach that page's list, waiting in
 * capped settle loops for the list and its adapter. The test reads the rows through the adapter,
 * checks which rows have a download button, and taps them to reserve shelf downloads.
 */
package com.talvoro.fragments;

import static com.talvoro.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.talvoro.MainActivity;
import com.talvoro.R;
import com.talvoro.models.User;
import com.talvoro.utils.Constants;
import com.talvoro.utils.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StorePurchaseHistoryTest {

    private MainActivity activity;
    private ListView list;

    /**
     * Every row costs 300 coins for user 1 and has the same created_at; only the download limit,
     * download end and updated_at differ.
     */
    private static void history(String mddcId, int dlLimit, String downloadEnd, String updatedAt) {
        User.PurchaseHistory h = new User().new PurchaseHistory();
        h.mddc_id = mddcId;
        h.title = "本 " + mddcId;
        h.coin_count = 300;
        h.user_id = "1";
        h.dl_limit = dlLimit;
        h.download_end_time = downloadEnd;
        h.created_at = "2026-01-01T10:00:00.000+0900";
        h.updated_at = updatedAt;
        new DBHelper().insertPurchaseHistory(h);
    }

    /** Requests still on their way end inside the test, not in the next one. */
    @After
    public void finishRequests() {
        for (int i = 0; i < 30; i++) settle();
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new java.io.File(DBHelper.databasePath));
    }

    @Before
    public void showTheStorePurchaseHistory() {
        ApiServer.start();
        // DBHelper keeps the first test's database path for the whole run: each test starts empty
        // and leaves it empty.
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new java.io.File(DBHelper.databasePath));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Rows in updated_at order, newest first.
        history("B0002001", 3, "2020-01-01T00:00:00.000+0900", "9003");
        history("B0002002", 3, "2099-01-01T00:00:00.000+0900", "9002");
        // dl_limit -1 with no end time: the click on this row below stores its Bookfile without
        // any wait.
        history("B0001002", -1, null, "9001");
        // The rows are inserted after the activity exists but before the page is opened, so the
        // page loads all three.
        list = showStorePurchaseHistory(activity);
    }

    /** Menu → purchase history → its store page, once its list has loaded. */
    public static ListView showStorePurchaseHistory(MainActivity activity) {
        activity.findViewById(R.id.tabMenu).performClick();
        settle();
        activity.findViewById(R.id.menuPurchaseHistory).performClick();
        settle();
        activity.findViewById(R.id.activity_purchasehistory_segmentcontrol_rightbutton).performClick();
        // The list view is waited for first, then its adapter, each with its own cap.
        for (int i = 0; i < 20 && activity.findViewById(R.id.fragment_storepurchasebhistory_pager_listview) == null; i++) settle();
        ListView list = (ListView) activity.findViewById(R.id.fragment_storepurchasebhistory_pager_listview);
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) settle();
        return list;
    }

    private Button button(int row) {
        // getView with a null convertView builds a new row on each call, so every button call
        // returns a fresh view rather than the one on screen.
        return (Button) list.getAdapter().getView(row, null, list).findViewById(R.id.row_purchase_history_list_button);
    }

    @Test
    public void anExpiredDownloadHasNoButtonAndTheOthersReserveADownloadOnTheShelf() {
        assertEquals("本 B0002001", ((User.PurchaseHistory) list.getAdapter().getItem(0)).title);
        // Row 0 is the one whose download end is in 2020.
        assertEquals("download window passed", View.INVISIBLE, button(0).getVisibility());
        assertEquals("DL", button(1).getText().toString());

        button(1).performClick();
        // Row 1's click reserves the download only after a server round trip, so it is waited for
        // before the bookshelf tab is checked.
        for (int i = 0; i < 200 && new DBHelper().getBookfileByMddcId("B0002002") == null; i++) settle();
        assertNotNull("reserved after the server-time check", new DBHelper().getBookfileByMddcId("B0002002"));
        assertTrue(((RadioButton) activity.findViewById(R.id.tabBookshelf)).isChecked());

        // No settle: row 2's Bookfile is stored synchronously, with status NOTYET.
        button(2).performClick();
        assertEquals(Constants.DownloadStatus.NOTYET.getValue(),
                new DBHelper().getBookfileByMddcId("B0001002").downloaded_status.intValue());
    }
}
