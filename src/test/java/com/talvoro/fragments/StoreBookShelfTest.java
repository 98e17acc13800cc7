/*
 * Robolectric tests of the store bookshelf tab: buying, queued downloads, edit-mode deletion,
 * rental expiry and opening books in the viewer. Each test starts ApiServer, deletes the database
 * file at DBHelper.databasePath and builds a fresh MainActivity. Shelf rows are made with
 * Bookfile.reserveDownload and DBHelper, and book files with Utility.getStorageFile, so a shelf
 * can be set up without a real download. Server calls finish on other threads, so the tests loop
 * on settle with a cap, usually 200 rounds, until a stored Bookfile or a dialog appears.
 * completeDownload ends a download by its reference id through SystemDownloads.complete.
 */
package com.talvoro.fragments;

import static com.talvoro.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.talvoro.MainActivity;
import com.talvoro.R;
import com.talvoro.SystemDownloads;
import com.talvoro.activity.MDViewerActivity;
import com.talvoro.models.Bookfile;
import com.talvoro.models.Store;
import com.talvoro.models.User;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.Constants;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.PurchaseBusinessLogic;
import com.talvoro.utils.UserDataLoader;
import com.talvoro.utils.Utility;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StoreBookShelfTest {

    /**
     * Replaced by tests that need a controller, so helpers such as grid and userKey always use the
     * current activity.
     */
    private MainActivity activity;

    @Before
    public void start() {
        ApiServer.start();
        // DBHelper keeps the first test's database path for the whole run: each test starts empty
        // and leaves it empty.
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new java.io.File(DBHelper.databasePath));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Requests still on their way end inside the test, not in the next one. */
    @After
    public void finishRequests() {
        for (int i = 0; i < 30; i++) settle();
        // The database is deleted only after the settles, so requests finishing during them still
        // find it.
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new java.io.File(DBHelper.databasePath));
    }

    private static Bookfile stored(String mddcId) {
        // A fresh DBHelper for each read; the wait loops and assertNull checks rely on it
        // returning null when no row has this mddc_id.
        return new DBHelper().getBookfileByMddcId(mddcId);
    }

    private GridView grid() {
        return (GridView) activity.findViewById(R.id.activity_storebookshelf_gridview);
    }

    private static User.PurchaseHistory bought(String mddcId, String title) {
        // PurchaseHistory is an inner class, so it needs a User instance; user_id is fixed at 1.
        User.PurchaseHistory history = new User().new PurchaseHistory();
        history.mddc_id = mddcId;
        history.user_id = "1";
        history.title = title;
        return history;
    }

    /** The bought book downloaded onto the shelf: its row finished and its file written. */
    private static File downloaded(User.PurchaseHistory history) throws Exception {
        // reserveDownload makes the row, which is then marked SUCCESSFUL and saved; a four-byte
        // file is written where getStorageFile puts the book.
        Bookfile bookfile = Bookfile.reserveDownload(history);
        bookfile.downloaded_status = Constants.DownloadStatus.SUCCESSFUL.getValue();
        new DBHelper().updateBookfile(bookfile);
        File file = Utility.getStorageFile(history.mddc_id);
        FileUtils.writeStringToFile(file, "epub", "UTF-8");
        return file;
    }

    /** Downloaded, with the test's own key: the server's licence endpoint refuses every request. */
    private static void downloadedWithTheTestsKey(Bookfile bookfile) throws Exception {
        bookfile.downloaded_status = Constants.DownloadStatus.SUCCESSFUL.getValue();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key bytes are mddc_id followed by eight zeros: with the eight-character ids used
        // here that is 16 bytes, an AES-128 key.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((bookfile.mddc_id + "00000000").getBytes("US-ASCII"), "AES"));
        // The 16-byte plaintext becomes 32 bytes of ciphertext once PKCS5 padding adds a full
        // block, and is stored in bookfile.key as URL-safe Base64.
        bookfile.key = Base64.encodeToString(cipher.doFinal("0123456789abcdef".getBytes("US-ASCII")), Base64.URL_SAFE);
        new DBHelper().updateBookfile(bookfile);
        FileUtils.writeStringToFile(Utility.getStorageFile(bookfile.mddc_id), "epub", "UTF-8");
    }

    /** The app's user, made on the server the way the app makes it; returns its API key. */
    private String userKey() {
        String[] key = new String[1];
        // The callback writes into a one-element array, because a lambda can only capture
        // effectively final locals.
        new ApiKeyManager().fetchApiKey(activity, k -> key[0] = k);
        // Up to 200 settles; the method returns null if no key arrived in that time.
        for (int i = 0; i < 200 && key[0] == null; i++) settle();
        return key[0];
    }

    /** Buys the book on the server for that user, as the store's purchase does. */
    private static void boughtOnTheServer(String key, String mddcId) throws Exception {
        // book_ids is a JSON array sent as one form field, here with a single entry at version 1.
        RequestBody form = new FormBody.Builder().add("book_ids", "[{\"mddc_id\":\"" + mddcId + "\",\"version\":\"1\"}]").build();
        // execute is synchronous, so the purchase exists on the server when this returns; close
        // releases the response.
        new OkHttpClient().newCall(new Request.Builder().url("https://api.comicapp.example/store_api/v1/user/purchase_books.json")
                .header("X-Api-Key", key).post(form).build()).execute().close();
    }

    private void completeDownload(long id) {
        SystemDownloads.complete(activity, id);
    }

    @Test
    public void aBoughtBookDownloadsOnTheShelfAndOpensOnlyWithALicence() throws Exception {
        Store.Book book = new Store().new Book();
        book.mddc_id = "B0001001";
        book.version = "1";
        book.price = 0;
        book.title_name = "無料の本";
        // A price of 0 goes through purchase, which shows a confirm dialog; the next line taps its
        // positive button.
        new PurchaseBusinessLogic(activity, book, new Button(activity), null).purchase();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200 && stored("B0001001") == null; i++) settle();

        activity.findViewById(R.id.tabBookshelf).performClick();
        // Opening the shelf enqueues the download, and the reference id is stored once it has been
        // enqueued.
        for (int i = 0; i < 200 && stored("B0001001").downloadmanager_reference_id == null; i++) settle();
        assertEquals(1, grid().getAdapter().getCount());
        Bookfile running = stored("B0001001");
        assertTrue(running.download_url.endsWith("/books/B0001001/1.epub"));

        // Completing by reference id ends the download; the 100 settles let the completion write
        // the file and its sizes.
        completeDownload(running.downloadmanager_reference_id);
        for (int i = 0; i < 100; i++) settle();

        Bookfile done = stored("B0001001");
        assertTrue(done.isDownloaded());
        assertTrue(done.doesFileExist());
        assertEquals(new File(done.file_fullpath).length(), done.downloaded_filesize.longValue());
        assertTrue(((Bookfile) grid().getAdapter().getItem(0)).isDownloaded());
        assertEquals(View.GONE, grid().getChildAt(0).findViewById(R.id.storebookshelf_grid_progressbar).getVisibility());
        // The viewer opened a second later would need a licence key, which the server refuses.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The click on the downloaded book needs a licence key, which the server refuses, so
        // nothing starts and no key is stored.
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        for (int i = 0; i < 60; i++) settle();
        assertNull("no key, no viewer", shadowOf(activity).getNextStartedActivity());
        assertNull(stored("B0001001").key);
    }

    @Test
    public void leavingTheScreenWhileADownloadIsPolledStopsThePolling() throws Exception {
        // Built through a controller here so the test can destroy the activity while the polling
        // runs.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        // The book is bought on the server as well as reserved locally.
        boughtOnTheServer(userKey(), "B0001001");
        Bookfile.reserveDownload(bought("B0001001", "無料の本"));
        activity.findViewById(R.id.tabBookshelf).performClick();
        for (int i = 0; i < 200 && stored("B0001001").downloadmanager_reference_id == null; i++) settle();

        // The polling timer's ticks, posted before and after the screen is gone, would throw here.
        Thread.sleep(1500);
        screen.pause().stop().destroy();
        // No assertion: the test fails only if a settle after the destroy throws.
        for (int i = 0; i < 40; i++) settle();
    }

    @Test
    public void aRefusedDownloadAfterLeavingTheScreenIsDropped() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        userKey();
        Bookfile.reserveDownload(bought("B0001001", "無料の本"));
        // The next download_book request is answered with status 500.
        ApiServer.failNext("download_book", 500);

        activity.findViewById(R.id.tabBookshelf).performClick();
        // Destroyed right after the shelf tab tap, before the refused reply can be handled.
        screen.pause().stop().destroy();
        for (int i = 0; i < 40; i++) settle();
        // The refused reply, handled after the destroy, must not mark the book as downloaded.
        assertFalse(stored("B0001001").isDownloaded());
    }

    @Test
    public void editModeDeletesABookAndItsFile() throws Exception {
        File file = downloaded(bought("B0003001", "削除する本"));

        activity.findViewById(R.id.tabBookshelf).performClick();
        for (int i = 0; i < 20; i++) settle();
        Button edit = (Button) activity.findViewById(R.id.activity_storebookshelf_delete_button);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Edit mode shows both as the button's new text and as a visible delete button on each
        // cell.
        edit.performClick();
        settle();
        assertEquals("完了", edit.getText().toString());
        View delete = grid().getChildAt(0).findViewById(R.id.storebookshelf_grid_deletebutton);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button confirms the delete, and one settle lets the shelf refresh.
        settle();

        assertEquals(0, grid().getAdapter().getCount());
        assertFalse(file.exists());
        assertNull(stored("B0003001"));
        // With the only book gone, the edit button is hidden.
        assertEquals(View.GONE, edit.getVisibility());
    }

    /** Deleting a paused book moves a downloaded one into its cell, which then shows no paused label. */
    @Test
    public void aDownloadedBookTakingAPausedBooksCellShowsNoLabel() throws Exception {
        downloaded(bought("B0001001", "読める本"));
        Bookfile paused = Bookfile.reserveDownload(bought("B0003001", "止めた本"));
        // PAUSED at 10 of 100 bytes, so its cell shows the status label checked below.
        paused.downloaded_status = Constants.DownloadStatus.PAUSED.getValue();
        paused.file_size = 100L;
        paused.downloaded_filesize = 10L;
        // The test expects this row in cell 0, the cell whose book is deleted next.
        paused.updated_at = "2099-01-01T00:00:00.000Z";
        new DBHelper().updateBookfile(paused);

        activity.findViewById(R.id.tabBookshelf).performClick();
        for (int i = 0; i < 20; i++) settle();
        assertEquals(View.VISIBLE, grid().getChildAt(0).findViewById(R.id.storebookshelf_grid_status).getVisibility());
        activity.findViewById(R.id.activity_storebookshelf_delete_button).performClick();
        settle();
        grid().getChildAt(0).findViewById(R.id.storebookshelf_grid_deletebutton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals("読める本", ((Bookfile) grid().getAdapter().getItem(0)).title_name);
        // Cell 0 now holds the downloaded book and must hide the label the paused book showed
        // there.
        assertEquals(View.GONE, grid().getChildAt(0).findViewById(R.id.storebookshelf_grid_status).getVisibility());
    }

    @Test
    public void anExpiredRentalLeavesTheShelfByServerTime() throws Exception {
        User.PurchaseHistory history = bought("B0002002", "レンタルの本");
        history.rental = true;
        // A limit date in the past; the row and file are written before the activity below is
        // built.
        history.rental_limit_date = "2020-01-01";
        File file = downloaded(history);

        // A new activity, so its start already sees the rental on the shelf.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tabBookshelf).performClick();
        // Waits up to 200 settles for the removal alert.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestDialog() == null; i++) settle();

        assertEquals("閲覧期限が過ぎた作品を本棚から削除しました。",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertEquals(0, grid().getAdapter().getCount());
        assertFalse(file.exists());
        assertNull(stored("B0002002"));
    }

    @Test
    public void behindTheLicenceCheckABookWithAKeyOpensInTheViewer() throws Exception {
        // Row, file and key are all in place before the shelf opens.
        downloadedWithTheTestsKey(Bookfile.reserveDownload(bought("B0001003", "鍵のある本")));

        activity.findViewById(R.id.tabBookshelf).performClick();
        settle();
        // No settle follows the click: with a stored key the viewer is already started when the
        // next line checks.
        grid().performItemClick(grid().getChildAt(0), 0, 0);

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(MDViewerActivity.class.getName(), viewer.getComponent().getClassName());
    }

    @Test
    public void aBoughtRentalOpensWithTheLimitDateTheServerGaveIt() throws Exception {
        // The user gets 450 coins on the server, the price of the book bought below.
        ApiServer.giveCoins(userKey(), 450);
        new UserDataLoader(activity).load();
        // Waits until UserDataLoader has stored 450 in coinCount, so the local count matches the
        // server before the purchase.
        for (int i = 0; i < 200 && PreferenceManager.getDefaultSharedPreferences(activity).getInt("coinCount", 0) != 450; i++) settle();
        Store.Book book = new Store().new Book();
        book.mddc_id = "B0004001";
        book.version = "1";
        book.price = 450;
        // doPurchase is called directly and no confirm dialog is tapped; title_name is left unset,
        // so the title in the message below does not come from book.
        new PurchaseBusinessLogic(activity, book, new Button(activity), null).doPurchase();
        for (int i = 0; i < 200 && stored("B0004001") == null; i++) settle();
        // The stored row gets the test's key and a file, so the shelf can open it.
        downloadedWithTheTestsKey(stored("B0004001"));

        activity.findViewById(R.id.tabBookshelf).performClick();
        settle();
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestDialog() == null; i++) settle();

        // store.json lends it for 7 days.
        Calendar limit = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        limit.add(Calendar.DATE, 7);
        // Calendar.MONTH counts from 0, hence the +1; add rolls over the month and year, so a
        // Tokyo date of 12/28 gives 01/04.
        String date = String.format(Locale.US, "%02d/%02d", limit.get(Calendar.MONTH) + 1, limit.get(Calendar.DATE));
        assertEquals("月夜のパティシエ 1巻は" + date + "まで閲覧できます。",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void aSecondDownloadWaitsAndTheCompletionReceiverStartsIt() throws Exception {
        String key = userKey();
        String[] ids = {"B0001001", "B0003001"};
        for (String id : ids) {
            boughtOnTheServer(key, id);
            Bookfile.reserveDownload(bought(id, id));
        }

        activity.findViewById(R.id.tabBookshelf).performClick();
        // Waits until both rows have a non-empty enqueued_at, capped at 200 settles.
        for (int i = 0; i < 200 && (stored(ids[0]).enqueued_at.isEmpty() || stored(ids[1]).enqueued_at.isEmpty()); i++) settle();
        // The book that is not pending is the one that started; the other is the second.
        Bookfile first = stored(ids[0]).isPendingDownload() ? stored(ids[1]) : stored(ids[0]);
        String second = first.mddc_id.equals(ids[0]) ? ids[1] : ids[0];
        assertTrue("one download at a time", stored(second).isPendingDownload());

        // Completing the first lets the completion receiver start the pending one, which is
        // checked below as running.
        completeDownload(first.downloadmanager_reference_id);
        for (int i = 0; i < 20 && stored(second).isPendingDownload(); i++) settle();
        Bookfile next = stored(second);
        assertTrue(next.isRunningDownload());
        completeDownload(next.downloadmanager_reference_id);
        for (int i = 0; i < 20 && !stored(second).isDownloaded(); i++) settle();
        assertTrue(stored(first.mddc_id).doesFileExist() && stored(second).isDownloaded() && stored(second).doesFileExist());
    }
}
