/*
 * Tests the bulk-buy flow of MainActivity against ApiServer, started once for the class. A
 * two-volume list (one free, one costing 50) is handed to onAllBooksRequested. buySecond then
 * picks the second volume in the dialog and presses buy. With no coins the app must start
 * CoinPurchaseActivity and leave the volume unbought. After ApiServer grants 80 coins, the same
 * choice must buy it and leave 30 coins in the stored balance.
 */
package com.talvoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.talvoro.item.BookItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BulkBuyTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    /**
     * All books share one title key and title, so they read as volumes of one series; only the id,
     * volume number and price differ.
     */
    private static BookItem book(int id, int volume, int price) {
        BookItem book = new BookItem();
        book.bookId = id;
        book.titleKey = "kaze";
        book.title = "風のとおり道";
        book.volumeNumber = volume;
        book.price = price;
        return book;
    }

    /** Picks the second volume in the bulk-buy list and presses buy, then waits for the server's answer. */
    private static Intent buySecond(MainActivity activity, ArrayList<BookItem> books) throws Exception {
        activity.onAllBooksRequested(books);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView listView = findList(dialog.getWindow().getDecorView());
        // Position 1 with id 1 is the second row, the volume at index 1 of the list.
        listView.performItemClick(listView.getChildAt(1), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = null;
        // Polls for at most 200 rounds of 50 ms, about ten seconds. Idling the main looper lets
        // the server's answer run its callbacks. The loop stops as soon as either outcome shows:
        // an activity was started (short of coins) or the volume was marked purchased.
        for (int i = 0; i < 200 && next == null && !books.get(1).purchased; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /**
     * Depth-first search through the dialog's view tree; it returns the first ListView met, or
     * null when there is none.
     */
    private static ListView findList(android.view.View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void buysTheChosenVolumesWithCoinsAndAsksForCoinsWhenShort() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<BookItem> books = new ArrayList<>();
        books.add(book(102, 2, 0));
        books.add(book(103, 3, 50));

        Intent next = buySecond(activity, books);
        assertNotNull(next);
        assertEquals(CoinPurchaseActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(books.get(1).purchased);

        // The grant uses the API key the app stored in default preferences. Worked numbers: 80
        // granted minus the price of 50 leaves the 30 checked below, counting paid and bonus coins
        // together.
        ApiServer.giveCoins(PreferenceManager.getDefaultSharedPreferences(context).getString("apiKey", ""), 80);
        // Clears the selection left by the first attempt before the same row is clicked again.
        books.get(1).selected = false;
        buySecond(activity, books);
        assertTrue(books.get(1).purchased);
        // The free first volume was never chosen, so buying only the chosen volumes leaves it
        // unbought.
        assertFalse(books.get(0).purchased);
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(context).getInt("coinCount", 0)
                + PreferenceManager.getDefaultSharedPreferences(context).getInt("bonusCoinCount", 0));
    }
}
