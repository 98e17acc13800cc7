/*
 * Exercises Bookfile's rules for rental dates, download progress and licence keys in isolation,
 * then its persistence through DBHelper's SQLite table and the storage file from
 * Utility.getStorageFile. createDatabase recreates the database before each test and
 * leaveNoDatabase deletes it afterwards, so the database tests see only the rows they insert.
 * isDeleted and isDownloaded depend on whether the storage file exists, so the order of writing
 * and deleting that file within a test matters.
 */
package com.talvoro.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.talvoro.utils.Constants;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.Utility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookfileTest {

    @Before
    public void createDatabase() {
        // DBHelper keeps the first test's database path for the whole run: each test starts empty
        // and leaves it empty.
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new java.io.File(DBHelper.databasePath));
        // Constructing and closing a context-bound DBHelper recreates the empty database before
        // the test body uses the no-argument DBHelper.
        new DBHelper(RuntimeEnvironment.getApplication()).close();
    }

    private static Bookfile bookfile(String mddcId) {
        Bookfile bookfile = new Bookfile();
        bookfile.mddc_id = mddcId;
        return bookfile;
    }

    @After
    public void leaveNoDatabase() {
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new java.io.File(DBHelper.databasePath));
    }

    @Test
    public void rentalExpiresTheDayAfterItsLimitDate() throws Exception {
        Bookfile b = bookfile("B1");
        b.rental_limit_date = "2026-12-01";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertFalse("not a rental", b.isRentalAndExpired(df.parse("2026-12-05 00:00")));
        b.rental = true;
        assertFalse(b.isRentalAndExpired(df.parse("2026-12-01 23:59")));
        assertTrue(b.isRentalAndExpired(df.parse("2026-12-02 00:00")));
    }

    @Test
    public void progressIsThePercentOfTheKnownSize() {
        Bookfile b = bookfile("B1");
        // A fresh Bookfile with no sizes gives 0, and a zero file size also gives 0. With a known
        // size the result is whole percent: 512 of 2048 gives 25, and 2048 of 2048 gives 100.
        assertEquals(0, b.getDownloadProgress());
        b.file_size = 0L;
        b.downloaded_filesize = 0L;
        assertEquals("size not known yet", 0, b.getDownloadProgress());
        b.file_size = 2048L;
        b.downloaded_filesize = 512L;
        assertEquals(25, b.getDownloadProgress());
        b.downloaded_filesize = 2048L;
        assertEquals(100, b.getDownloadProgress());
    }

    @Test
    public void licenceKeyDecodesOnlyWithTheBooksId() throws Exception {
        Bookfile b = bookfile("B0001002");
        assertNull("no key", b.getDecodedLicenseKey());

        // The key is built the way getDecodedLicenseKey is expected to undo it: AES in ECB mode,
        // keyed by the book's id padded with zeros to 16 ASCII bytes, then encoded as URL-safe
        // Base64.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("B000100200000000".getBytes(StandardCharsets.US_ASCII), "AES"));
        b.key = Base64.encodeToString(cipher.doFinal("0123456789abcdef".getBytes(StandardCharsets.US_ASCII)), Base64.URL_SAFE);
        assertTrue(b.hasLicenseKey());
        assertArrayEquals("0123456789abcdef".getBytes(StandardCharsets.US_ASCII), b.getDecodedLicenseKey());

        // A different id gives a different AES key, so the same encoded key no longer decodes and
        // the method returns null rather than throwing.
        b.mddc_id = "B0001003";
        assertNull("another book's key", b.getDecodedLicenseKey());
    }

    @Test
    public void bookfileStoredWithoutSizesIsListedAndFoundByItsDownload() {
        Bookfile b = bookfile("B0002002");
        b.user_id = "7";
        b.downloadmanager_reference_id = 8L;
        b.downloaded_status = Constants.DownloadStatus.PENDING.getValue();
        b.enqueued_at = "2026-12-15T08:00:00";
        DBHelper db = new DBHelper();
        db.insertBookfile(b);

        // The row is stored with no file_size or downloaded_filesize. The full listing reads the
        // missing file size back as 0, while the lookup by DownloadManager reference leaves
        // downloaded_filesize null.
        assertEquals(Long.valueOf(0), db.getAllBookfiles().get(0).file_size);
        // A PENDING row with a reference id is returned among the enqueued bookfiles.
        assertEquals("B0002002", db.getEnqueuedBookfiles().get(0).mddc_id);
        assertNull(db.getBookfileByReferenceId(8).downloaded_filesize);
    }

    @Test
    public void reservedDownloadIsDownloadedThenDeletedWithItsFile() throws Exception {
        User.PurchaseHistory history = new User().new PurchaseHistory();
        history.mddc_id = "B0002001";
        history.user_id = "7";
        history.title = "本";
        // reserveDownload builds a Bookfile from the purchase history with status NOTYET, so it is
        // neither downloaded nor deleted.
        Bookfile b = Bookfile.reserveDownload(history);
        assertEquals(Constants.DownloadStatus.NOTYET.getValue(), b.downloaded_status.intValue());
        assertFalse(b.isDownloaded() || b.isDeleted());

        // A one-digit DownloadManager id reads back (isNumeric took only two digits and more).
        b.downloadmanager_reference_id = 7L;
        b.downloaded_status = Constants.DownloadStatus.SUCCESSFUL.getValue();
        DBHelper db = new DBHelper();
        // updateBookfile is the only write here, yet the row is found afterwards, so it also
        // stores a row that was not in the table yet.
        db.updateBookfile(b);
        Bookfile stored = db.getBookfileByReferenceId(7);
        assertEquals(Long.valueOf(7), db.getAllBookfiles().get(0).downloadmanager_reference_id);
        // The book is marked SUCCESSFUL but has no file on disk, so it reads as deleted. Writing
        // the storage file flips it to downloaded.
        assertTrue(stored.isDeleted());
        File file = Utility.getStorageFile("B0002001");
        FileUtils.writeStringToFile(file, "epub", StandardCharsets.UTF_8);
        assertTrue(stored.isDownloaded() && !stored.isDeleted());

        // deleteFile removes both the storage file and the database row for the book's id.
        stored.deleteFile();
        assertFalse(file.exists());
        assertNull(db.getBookfileByMddcId("B0002001"));
    }
}
