package com.talvoro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.talvoro.CoinPurchaseActivity;
import com.talvoro.MainActivity;
import com.talvoro.models.Bookfile;
import com.talvoro.models.Store;
import com.talvoro.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseBusinessLogicTest {

    private MainActivity activity;
    private SharedPreferences prefs;
    private final List<String> events = new ArrayList<>();
    private User.PurchaseHistory bought;

    private final PurchaseBusinessLogic.OnPurchaseListener listener = new PurchaseBusinessLogic.OnPurchaseListener() {
        @Override
        public void onPurchaseCancelled(Store.Book book) {
            events.add("cancelled");
        }

        @Override
        public void onPurchaseSucceeded(Store.Book book, User.PurchaseHistory purchaseHistory) {
            bought = purchaseHistory;
            events.add("succeeded");
        }

        @Override
        public void onPurchaseNoHistory(Store.Book book) {
            events.add("no history");
        }
    };

    @Before
    public void start() {
        ApiServer.start();
        // DBHelper keeps the first test's database path for the whole run: each test starts empty
        // and leaves it empty.
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new java.io.File(DBHelper.databasePath));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    static void settle() {
        try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static Store.Book book(String mddcId, int price) {
        Store.Book book = new Store().new Book();
        book.mddc_id = mddcId;
        book.version = "1";
        book.price = price;
        book.title_name = "本 " + mddcId;
        return book;
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @After
    public void leaveNoDatabase() {
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new java.io.File(DBHelper.databasePath));
    }

    @Test
    public void buyingWithEnoughCoinsPaysTheServerAndReservesTheBook() {
        String[] key = new String[1];
        new ApiKeyManager().fetchApiKey(activity, k -> key[0] = k);
        for (int i = 0; i < 200 && key[0] == null; i++) settle();
        ApiServer.giveCoins(key[0], 500);
        new UserDataLoader(activity).load();
        for (int i = 0; i < 200 && prefs.getInt("coinCount", 0) != 500; i++) settle();

        new PurchaseBusinessLogic(activity, book("B0001002", 400), new Button(activity), listener).purchase();
        confirm();
        for (int i = 0; i < 200 && events.isEmpty(); i++) settle();

        assertEquals("[succeeded]", events.toString());
        assertEquals("B0001002", bought.mddc_id);
        assertEquals(100, prefs.getInt("coinCount", -1));
        DBHelper db = new DBHelper();
        assertNotNull(db.getPurchaseHistory("B0001002"));
        Bookfile bookfile = db.getBookfileByMddcId("B0001002");
        assertEquals(Constants.DownloadStatus.NOTYET.getValue(), bookfile.downloaded_status.intValue());
    }

    @Test
    public void coinsShortOfferTheCoinShopAndBuyNothing() {
        new PurchaseBusinessLogic(activity, book("B0001003", 400), new Button(activity), listener).purchase();
        confirm();
        // "コインが不足しています。チャージしますか？"
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("不足"));
        confirm();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoinPurchaseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("[cancelled]", events.toString());
        assertNull(new DBHelper().getPurchaseHistory("B0001003"));
        assertFalse(prefs.contains("coinCount") && prefs.getInt("coinCount", 0) > 0);
    }
}
