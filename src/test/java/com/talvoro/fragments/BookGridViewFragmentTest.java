/*
 * Checks the cells of the bookshelf grid fragment and when it offers bulk buying. Each test builds
 * MainActivity and may seed the filelist table through DBHelper with read, purchased and
 * downloaded flags. It then commits the fragment into the tab container with commitNow, so the
 * fragment's view exists as soon as show returns. Cells are built straight from the grid's
 * adapter, and their indicator images are compared by the resource id they were created from.
 */
package com.talvoro.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.talvoro.MainActivity;
import com.talvoro.R;
import com.talvoro.item.BookItem;
import com.talvoro.utils.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookGridViewFragmentTest {
    /**
     * The two expiry timestamps lie far before and far after any run, so the expired check never
     * depends on the clock.
     */
    private static final String PAST = "2000-01-01T00:00:00.000+09:00";
    private static final String FUTURE = "2999-01-01T00:00:00.000+09:00";

    private static BookItem book(int id, String expiry, boolean suspended) {
        BookItem book = new BookItem();
        book.bookId = id;
        book.titleKey = "kaze";
        book.volumeNumber = id;
        book.author = "第" + id + "巻";
        book.description = expiry;
        book.hidden = suspended;
        return book;
    }

    private static BookGridViewFragment show(MainActivity activity, ArrayList<BookItem> books, boolean suspended, String expiry) {
        BookGridViewFragment grid = BookGridViewFragment.newInstance("kaze", books, suspended, expiry);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.tabContent, grid).commitNow();
        return grid;
    }

    @Test
    public void cellsShowExpiryThenSuspensionThenReadAndTheStoredPurchaseAndDownload() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SQLiteDatabase db = new DBHelper(activity).openDatabase();
        // Books 1 to 3 are read and book 3 is purchased; book 4 is only downloaded.
        for (int id = 1; id <= 4; id++) {
            // Bound values per id: id and volume are the loop value, is_read is 1 for ids 1 to 3,
            // is_purchased is 1 only for id 3, and is_downloaded is 1 only for id 4.
            db.execSQL("INSERT INTO filelist (id, key, volume, is_read, is_purchased, is_downloaded) VALUES (?, 'kaze', ?, ?, ?, ?)",
                    new Object[]{id, id, id < 4 ? 1 : 0, id == 3 ? 1 : 0, id == 4 ? 1 : 0});
        }
        db.close();
        BookGridViewFragment grid = show(activity, new ArrayList<>(Arrays.asList(
                book(1, PAST, false), book(2, FUTURE, true), book(3, FUTURE, false), book(4, FUTURE, false))), false, FUTURE);

        GridView gridView = grid.getView().findViewById(R.id.bookshelfGrid);
        // The expected order shows the precedence of the status image. Book 1 is read but expired,
        // so the expired image wins. Book 2 is read and suspended, so the suspension image wins
        // over read. Book 3 is only read, and book 4 is unread.
        int[] status = {R.drawable.grid_expired, R.drawable.grid_suspension, R.drawable.grid_read, R.drawable.grid_unread};
        for (int i = 0; i < status.length; i++) {
            // A null convertView forces a new cell for every position, so no state carries over
            // from another cell.
            View cell = gridView.getAdapter().getView(i, null, gridView);
            ImageView indicator = cell.findViewById(R.id.cellReadIndicator);
            assertEquals("book " + (i + 1), status[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
            // The purchase mark shows only at position 2 (book 3) and the download mark only at
            // position 3 (book 4), matching the rows inserted above.
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, cell.findViewById(R.id.cellPurchaseIndicator).getVisibility());
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, cell.findViewById(R.id.cellDownloadIndicator).getVisibility());
        }
        // The fragment was shown not suspended and with the FUTURE expiry, so the bulk-buy view is
        // visible.
        assertEquals(View.VISIBLE, grid.getView().findViewById(R.id.bookshelfMatomegai).getVisibility());
    }

    @Test
    public void bulkBuyIsOfferedOnlyWhileNotSuspendedAndNotExpired() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<BookItem> books = new ArrayList<>(Arrays.asList(book(1, FUTURE, false)));
        // The same list is shown twice, first suspended with a future expiry, then not suspended
        // with a past expiry. Either condition alone hides the bulk-buy view.
        assertEquals(View.GONE, show(activity, books, true, FUTURE).getView().findViewById(R.id.bookshelfMatomegai).getVisibility());
        assertEquals(View.GONE, show(activity, books, false, PAST).getView().findViewById(R.id.bookshelfMatomegai).getVisibility());
    }
}
