/*
 * Runs the coin purchase flow in the main activity against ApiServer. Each test starts from an
 * empty database and may have the server grant coins to the user's API key, waiting until the
 * stored balance matches. It then opens a book's detail page by its store link, taps buy and
 * confirms the dialog. The checks cover the stored balance, the purchase history row, the
 * bookshelf and its download request, the history's limit date, and the coin shop offered when
 * coins run short. Every wait is a bounded settle loop, so a stuck step fails instead of hanging.
 */
package com.talvoro.utils;

import static com.talvoro.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talvoro.CoinPurchaseActivity;
import com.talvoro.MainActivity;
import com.talvoro.R;
import com.talvoro.fragments.StorePurchaseHistoryTest;
import com.talvoro.models.Bookfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseBusinessLogicTest {

    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void start() {
        ApiServer.start();
        // DBHelper keeps the first test's database path for the whole run: each test starts empty
        // and leaves it empty.
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new java.io.File(DBHelper.databasePath));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Taps the positive button of whichever dialog was shown last and lets its result run; the
     * caller must know that this dialog is the one expected.
     */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @After
    public void leaveNoDatabase() {
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new java.io.File(DBHelper.databasePath));
    }

    /** The store's buy button on a book's detail page, as a tap on it runs. */
    /** The server gives this user coins, and the app reads its balance. */
    private void haveCoins(int coins) {
        String[] key = new String[1];
        // The key arrives through a callback, so a one-element array holds it until the loop below
        // sees it.
        new ApiKeyManager().fetchApiKey(activity, k -> key[0] = k);
        for (int i = 0; i < 200 && key[0] == null; i++) settle();
        ApiServer.giveCoins(key[0], coins);
        new UserDataLoader(activity).load();
        // Polls until the stored coinCount equals the granted amount, so each test starts from a
        // known balance.
        for (int i = 0; i < 200 && prefs.getInt("coinCount", 0) != coins; i++) settle();
    }

    private void tapBuy(String mddcId) {
        activity.onLinkClicked("comicreader://store.comicreader.example/books/" + mddcId);
        // Forty settle passes let the detail page load before its buy button is looked up.
        for (int i = 0; i < 40; i++) settle();
        activity.findViewById(R.id.fragment_bookdetail_button_purchase).performClick();
        settle();
    }

    @Test
    public void buyingWithEnoughCoinsPaysTheServerAndTheBookshelfDownloadsIt() {
        haveCoins(500);

        tapBuy("B0001002");
        confirm();
        // Waiting until the bookshelf tab is checked marks the end of the purchase flow.
        for (int i = 0; i < 200 && !((RadioButton) activity.findViewById(R.id.tabBookshelf)).isChecked(); i++) settle();

        // A balance of 100 left from 500 means this book costs 400 coins on ApiServer.
        assertEquals(100, prefs.getInt("coinCount", -1));
        DBHelper db = new DBHelper();
        assertNotNull(db.getPurchaseHistory("B0001002"));
        // The book's row gets a download manager reference id once its download is queued, so the
        // loop waits for that before inspecting the shelf.
        for (int i = 0; i < 200 && db.getBookfileByMddcId("B0001002").downloadmanager_reference_id == null; i++) settle();
        GridView shelf = (GridView) activity.findViewById(R.id.activity_storebookshelf_gridview);
        assertEquals("B0001002", ((Bookfile) shelf.getAdapter().getItem(0)).mddc_id);
        // Exactly one request is expected: the purchase queued the book a single time.
        assertEquals(1, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void aBookWithADownloadLimitShowsTheEndTheServerGaveItInThePurchaseHistory() {
        haveCoins(300);

        tapBuy("B0002001");
        confirm();
        // Waits until the purchase is stored before opening the history screen.
        for (int i = 0; i < 200 && new DBHelper().getPurchaseHistory("B0002001") == null; i++) settle();
        ListView list = StorePurchaseHistoryTest.showStorePurchaseHistory(activity);

        // store.json gives it 3 days to download again.
        String end = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(System.currentTimeMillis() + 3 * 86400000L));
        // Builds the first row's view straight from the adapter, so the check does not depend on
        // the list having been laid out.
        TextView limit = list.getAdapter().getView(0, null, list).findViewById(R.id.row_purchase_history_list_redllimitdate);
        assertEquals(View.VISIBLE, limit.getVisibility());
        // startsWith allows text after the date. The first argument shows the actual text on
        // failure.
        assertTrue(limit.getText().toString(), limit.getText().toString().startsWith(end));
    }

    @Test
    public void coinsShortOfferTheCoinShopAndBuyNothing() {
        // No coins were granted here, so the balance stays below the book's price.
        tapBuy("B0001003");
        confirm();
        // "コインが不足しています。チャージしますか？"
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("不足"));
        // Confirming the shortage dialog starts the coin purchase screen.
        confirm();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoinPurchaseActivity.class.getName(), started.getComponent().getClassName());
        // Nothing was bought: there is no history row, and the buy button stays enabled for
        // another try.
        assertNull(new DBHelper().getPurchaseHistory("B0001003"));
        assertTrue(activity.findViewById(R.id.fragment_bookdetail_button_purchase).isEnabled());
    }
}
