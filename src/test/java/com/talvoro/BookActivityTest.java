package com.talvoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;

import com.talvoro.activity.FreetimeViewerActivity;
import com.talvoro.item.BookItem;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.Utility;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

        BookActivity activity = Robolectric.buildActivity(BookActivity.class,
                new Intent(context, BookActivity.class).putExtra("BOOK", book)).setup().get();
        Intent next = null;
        for (int i = 0; i < 400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(50);
            next = shadowOf(activity).getNextStartedActivity();
        }

        assertNotNull(next);
        assertEquals(FreetimeViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102, ((BookItem) next.getParcelableExtra("BOOK")).bookId);
        assertTrue(activity.isFinishing());
        File file = new File(Utility.getBookFilePath(context, "kaze", 102, 1));
        try (ZipFile zip = new ZipFile(file)) {
            assertTrue(zip.size() >= 5);
        }
        SQLiteDatabase db = new DBHelper(context).openDatabase();
        Cursor cursor = db.rawQuery("SELECT is_downloaded FROM filelist WHERE id = ? AND key = ?", new String[]{"102", "kaze"});
        assertTrue(cursor.moveToNext());
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        db.close();
    }
}
