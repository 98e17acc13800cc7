/*
 * Runs BookActivity under Robolectric against a stub API server started once for the class. One
 * test downloads a book, then checks the viewer that was started, the zip file and the database
 * row. Three others use a one-shot book priced 30. They cover reading with a free medal, being
 * sent to coin purchase when nothing can pay, and reopening a book already marked as being read.
 * Waits for the next activity are polled with real sleeps so that work on other threads can move
 * on.
 */
package com.talvoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.talvoro.activity.FreetimeViewerActivity;
import com.talvoro.item.BookItem;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.MedalManager;
import com.talvoro.utils.Utility;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.zip.ZipFile;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void downloadsTheZbookThenOpensTheViewer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BookItem book = new BookItem();
        book.bookId = 102;
        book.titleKey = "kaze";
        book.title = "風のとおり道";
        book.volumeNumber = 2;

        // The book goes in as the BOOK extra, the same key the viewer's intent is checked for
        // below.
        BookActivity activity = Robolectric.buildActivity(BookActivity.class,
                new Intent(context, BookActivity.class).putExtra("BOOK", book)).setup().get();
        Intent next = null;
        // Up to 400 rounds of 50 ms, about 20 seconds. Each round runs posted main-thread work,
        // sleeps so other threads can progress, then takes the next started activity if there is
        // one.
        for (int i = 0; i < 400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
            next = shadowOf(activity).getNextStartedActivity();
        }

        assertNotNull(next);
        assertEquals(FreetimeViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102, ((BookItem) next.getParcelableExtra("BOOK")).bookId);
        // Launching the viewer must also finish this activity.
        assertTrue(activity.isFinishing());
        // The path for key "kaze" and id 102 must hold a real zip with at least five entries.
        File file = new File(Utility.getBookFilePath(context, "kaze", 102, 1));
        try (ZipFile zip = new ZipFile(file)) {
            assertTrue(zip.size() >= 5);
        }
        SQLiteDatabase db = new DBHelper(context).openDatabase();
        // The filelist row for this id and key must be marked downloaded with 1.
        Cursor cursor = db.rawQuery("SELECT is_downloaded FROM filelist WHERE id = ? AND key = ?", new String[]{"102", "kaze"});
        assertTrue(cursor.moveToNext());
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        db.close();
    }

    /**
     * Each call returns a new BookItem, so the tests cannot change one another's copy.
     */
    private static BookItem oneShot() {
        BookItem book = new BookItem();
        book.bookId = 301;
        book.titleKey = "neko";
        book.title = "ねこ課長";
        book.author = "読み切り";
        book.volumeNumber = 1;
        book.price = 30;
        return book;
    }

    /**
     * Same polling as the first test; returns null if nothing started within about 20 seconds.
     */
    private static Intent nextStarted(BookActivity activity) {
        Intent next = null;
        for (int i = 0; i < 400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static View dialogView(BookActivity activity, int id) {
        // Reads from the dialog fragment tagged OneShotDialog, which must be showing, or the
        // lookup gives null.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OneShotDialog");
        return dialog.getDialog().findViewById(id);
    }

    @Test
    public void oneShotReadWithAFreeMedalUsesItThenOpensTheBook() {
        Context context = RuntimeEnvironment.getApplication();
        // One free medal, so the dialog offers the medal as the way to pay.
        MedalManager.setFreeMedalCount(context, 1);
        BookItem book = oneShot();
        BookActivity activity = Robolectric.buildActivity(BookActivity.class,
                new Intent(context, BookActivity.class).putExtra("BOOK", book)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("フリーメダル", ((TextView) dialogView(activity, R.id.consumptiveItemLabel)).getText().toString());
        dialogView(activity, R.id.buttonRead).performClick();
        Intent next = nextStarted(activity);

        // Reading spends the medal, marks the book as being read and opens the viewer.
        assertEquals(0, MedalManager.getFreeMedalCount(context));
        assertTrue(book.isCurrentlyReading(context));
        assertEquals(FreetimeViewerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutMedalsOrCoinsTheBookStaysClosed() {
        Context context = RuntimeEnvironment.getApplication();
        // No medal count is set here, so the dialog's pay label names coins instead.
        BookItem book = oneShot();
        BookActivity activity = Robolectric.buildActivity(BookActivity.class,
                new Intent(context, BookActivity.class).putExtra("BOOK", book)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("コイン", ((TextView) dialogView(activity, R.id.consumptiveItemLabel)).getText().toString());
        dialogView(activity, R.id.buttonRead).performClick();
        Intent next = nextStarted(activity);

        // Sent to coin purchase instead: the book is not marked as being read and no file is
        // written for it.
        assertEquals(CoinPurchaseActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(book.isCurrentlyReading(context));
        assertFalse(new File(Utility.getBookFilePath(context, "neko", 301, 1)).exists());
    }

    @Test
    public void aBookLeftWhileReadingReopensWithoutUsingAnotherMedal() {
        Context context = RuntimeEnvironment.getApplication();
        BookItem book = oneShot();
        book.setCurrentlyReading(context, true);
        BookActivity activity = Robolectric.buildActivity(BookActivity.class,
                new Intent(context, BookActivity.class).putExtra("BOOK", book)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The latest alert is the one this activity showed. Its positive button must open the
        // viewer without taking a medal, leaving the count at 0 and the book still marked as being
        // read.
        AlertDialog restart = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = nextStarted(activity);

        assertEquals(FreetimeViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, MedalManager.getFreeMedalCount(context));
        assertTrue(book.isCurrentlyReading(context));
    }
}
