/*
 * Keeps the app's local book data in one SQLite file: purchase records, downloaded book files with
 * their download progress, reading bookmarks, and a filelist table. The SQLiteOpenHelper side
 * builds the schema in onCreate and adds missing tables in onUpgrade. Every data method instead
 * goes through openDatabase, which opens its own read-write connection on the same path, and each
 * method closes that connection before returning. Rows are copied to and from model objects column
 * by column, with column names taken from the nested TABLE constants. openDatabase never runs
 * onCreate or onUpgrade, so a helper call such as the Context constructor must open the database
 * first so that the file and tables exist.
 */
package com.talvoro.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.talvoro.MangaBANGApplication;
import com.talvoro.models.Bookfile;
import com.talvoro.models.Bookmark;
import com.talvoro.models.Store;
import com.talvoro.models.User;
import com.talvoro.models.User.PurchaseHistory;

import java.util.ArrayList;

/**
 * Each public data method stands on its own. It opens a connection, runs one statement or query,
 * copies the results into new model objects, then closes the cursor and the connection. No
 * connection or cursor outlives a call, and no state is shared between calls except the file path.
 */
public class DBHelper extends SQLiteOpenHelper
{
	/**
	 * Resolved once when the class loads, from the application singleton.
	 * MangaBANGApplication.getInstance() must therefore already return a live instance before
	 * DBHelper is first referenced. The helper's super constructor and openDatabase both use this
	 * same absolute path.
	 */
	public final static String databasePath = MangaBANGApplication.getInstance().getDatabasePath("FileManager.db").getAbsolutePath();
    /**
     * Per-instance copy of databasePath that openDatabase opens. Pointing it elsewhere would send
     * the data methods to a different file from the one onCreate and onUpgrade manage.
     */
    private String dbPath = databasePath;
	private Context context;

	/**
	 * Uses the application as Context and schema version 14. Unlike the Context constructor it
	 * does not open the database, so onCreate or onUpgrade run only when the helper's own
	 * getReadableDatabase or getWritableDatabase is called later.
	 */
	public DBHelper()
	{
		// Version 14 is the number SQLiteOpenHelper compares with the stored one; onUpgrade hands
		// the old number to migrate, whose branches test against 12 and 13.
		super(MangaBANGApplication.getInstance(), databasePath, null, 14);
        LogUtils.log("DBHelperDEBUG", "=== entering DBHelper CONSTRUCTOR");
        LogUtils.log("DBHelperDEBUG", "DATABASE_VERSION==" + String.valueOf(14));
        context = MangaBANGApplication.getInstance();
        LogUtils.log("DBHelperDEBUG", "--- leaving DBHelper CONSTRUCTOR");
	}

	/**
	 * Same path and version as the no-argument constructor, but the caller supplies the Context,
	 * and the database is opened right away so the schema is ready.
	 */
	public DBHelper(Context context)
	{
		super(context, databasePath, null, 14);
        LogUtils.log("DBHelperDEBUG", "=== entering DBHelper CONSTRUCTOR");
        LogUtils.log("DBHelperDEBUG", "DATABASE_VERSION==" + String.valueOf(14));
        this.context = context;
        // Opening through the helper makes SQLiteOpenHelper create the file and run onCreate, or
        // run onUpgrade when the stored version is below 14. This must happen before any
        // openDatabase call needs the file to exist. Once it succeeds, the version logged next is
        // 14.
        SQLiteDatabase db = this.getReadableDatabase();
        int dbVer = db.getVersion();
        String dbVerMsg = String.format("DB Version is %d", dbVer);
        LogUtils.log("DBHelperDEBUG", dbVerMsg);
        LogUtils.log("DBHelperDEBUG", "--- leaving DBHelper CONSTRUCTOR");
	}

	/**
	 * Builds the current schema of four tables on a fresh database. Every statement uses IF NOT
	 * EXISTS, so on a file that already has some of the tables only the missing ones are added.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
        LogUtils.log("DBHelperDEBUG", "=== entering onCreate");
        ExStorageUtils.getAppStorageDir();
        // filelist has no single key column. A row is identified by id, key and volume together,
        // so two rows may share an id as long as key or volume differ.
        final String createFilelist = " CREATE TABLE IF NOT EXISTS 'filelist' (id INTEGER, key TEXT, title TEXT, short_title TEXT, volume INTEGER, date TEXT, expiration_date TEXT, coin_count INTEGER, is_read INTEGER, is_purchased INTEGER, is_downloaded INTEGER, PRIMARY KEY(id, key, volume))";
        db.execSQL(createFilelist);

        // The same statement is repeated in migrate, so fresh installs and upgraded installs get
        // the same table only while both copies match. rental is limited by CHECK to 0 or 1, and
        // mddc_id is required.
        final String createPurchaseHistory = " CREATE TABLE IF NOT EXISTS 't_purchase_history' (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, title TEXT, coin_count INTEGER DEFAULT 0, date TEXT, mddc_id TEXT NOT NULL, version TEXT, image_url TEXT, created_at TEXT, updated_at TEXT, download_start_time TEXT, download_end_time TEXT, dl_limit INTEGER DEFAULT 0, rental INTEGER CHECK(rental IN (0, 1)), rental_limit_date TEXT, permit_end TEXT)";
        db.execSQL(createPurchaseHistory);

        // downloadmanager_reference_id is TEXT. A numeric value written through ContentValues is
        // stored as its decimal text because of the column's TEXT affinity, and readers parse it
        // back to Long. mddc_id and user_id are both NOT NULL.
        final String createBookfile =
                " CREATE TABLE IF NOT EXISTS 't_bookfile' (_id INTEGER PRIMARY KEY AUTOINCREMENT, mddc_id TEXT NOT NULL, user_id TEXT NOT NULL, version TEXT, key TEXT, reading_limit TEXT, title_name TEXT, author_name TEXT, publisher_name TEXT, magazine_name TEXT, volume INTEGER DEFAULT 0, price INTEGER DEFAULT 0, download_url TEXT, file_size INTEGER DEFAULT 0, file_fullpath TEXT, downloadmanager_reference_id TEXT, cancel_flag TEXT DEFAULT '0', downloaded_file_size INTEGER DEFAULT 0, downloaded_status INTEGER DEFAULT 0, image_url TEXT, image_path TEXT, created_at TEXT, updated_at TEXT, enqueued_at TEXT, display_flag INTEGER DEFAULT 1, rental INTEGER CHECK(rental IN (0, 1)), rental_limit_date TEXT)";
        db.execSQL(createBookfile);

        // last is TEXT with default '0'. insertBookmark binds a Boolean as integer 1 or 0, which
        // TEXT affinity stores as '1' or '0'; hasBookmark and getBookmarks compare against those
        // strings.
        final String createBookmark = " CREATE TABLE IF NOT EXISTS 't_bookmark' (_id INTEGER PRIMARY KEY AUTOINCREMENT, mddc_id TEXT NOT NULL, page_index INTEGER DEFAULT 0, page_id TEXT, last TEXT DEFAULT '0', created_at TEXT)";
        db.execSQL(createBookmark);
        LogUtils.log("DBHelperDEBUG", "--- leaving onCreate");
	}

    // T_BOOKMARK 
    // _idは指定しない
    public Bookmark insertBookmarkIfAbsent(Bookmark bookmark) {
        // ブックマークがない場合にのみINSERTする
        if (!hasBookmark(bookmark)) {
            // insertBookmark writes the generated _id into this same object, which is then handed
            // back.
            bookmark = insertBookmark(bookmark);
            return bookmark;
        }
        // null tells the caller that a bookmark with the same mddc_id, page_index and last state
        // was already stored, and that nothing was written.
        return null;
    }

    /**
     * Looks for a row with the same mddc_id, page_index and last state, and returns true when the
     * query yields at least one row. Example: for mddc_id "A", page_index 5 and last false or
     * null, a stored row with last '0' or NULL matches, but one with last '1' does not.
     */
    private boolean hasBookmark(Bookmark bookmark) {
        boolean status = false;
        Cursor cursor = null;
        TABLE.T_BOOKMARK.COLUMN column = new TABLE.T_BOOKMARK.COLUMN();
        String sql= "SELECT " +
                    column.MDDC_ID + ", " +
                    column.PAGE_INDEX + ", " +
                    column.PAGE_ID + ", " +
                    column.LAST +
                    " FROM " + TABLE.T_BOOKMARK.NAME;
        sql += " WHERE " +
                column.MDDC_ID  + " " + "= ?" +
                " AND " +
                column.PAGE_INDEX + " " + "= ?";
                // A null last is treated like false and matches both '0' and NULL rows, because
                // insertBookmark stores a null Boolean as NULL.
                if (bookmark.last != null && bookmark.last) {
                    sql += " AND " + column.LAST + " " + "= '1'";
                } else {
                    sql += " AND (" + column.LAST + " " + "= '0'"   + " OR " + column.LAST + " IS NULL)";
                }

        SQLiteDatabase database = this.openDatabase();
        // page_index is bound as text such as "5". SQLite applies the column's INTEGER affinity to
        // the bound value in the comparison, so a stored 5 still matches.
        cursor = database.rawQuery(sql, new String[]{String.valueOf(bookmark.mddc_id), String.valueOf(bookmark.page_index)});
        if (cursor.getCount() > 0) {
            status = true;
        }
        cursor.close();
        cursor = null;
        database.close();

        return status;
    }


    /**
     * Deletes by primary key only. A bookmark without an _id, for example one never saved or read
     * back, is skipped quietly and no connection is opened.
     */
    public void deleteBookmark(Bookmark bookmark) {
        SQLiteDatabase database = null;

        if (bookmark._id != null) {
            // _id is an Integer formatted into the where clause; an _id of 7 gives "_id = 7".
            String where = String.format("_id = %d", bookmark._id);
            database = openDatabase();
            database.delete(TABLE.T_BOOKMARK.NAME, where, null);
            database.close();
        }
    }

    /**
     * Returns every bookmark for one mddc_id in the order SQLite yields them, since no ORDER BY is
     * given. When there are none the result is an empty list, never null.
     */
    public ArrayList<Bookmark> getBookmarks(String mddc_id) {
        ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
        Cursor cursor;
        Bookmark bookmark;

        TABLE.T_BOOKMARK.COLUMN column = new TABLE.T_BOOKMARK.COLUMN();

        String sql = "SELECT " +
                column._ID      + ", " +
                column.MDDC_ID  + ", " +
                column.PAGE_INDEX + ", " +
                column.PAGE_ID    + ", " +
                column.LAST +
                " FROM " + TABLE.T_BOOKMARK.NAME;
        sql += " WHERE " + column.MDDC_ID  + " " + "= ?";

        SQLiteDatabase database = this.openDatabase();
        cursor = database.rawQuery(sql, new String[]{String.valueOf(mddc_id)});
        if (cursor.moveToFirst()) {
            do {
                bookmark = new Bookmark();
                // getColumnIndex looks each name up again for every row. A name absent from the
                // result gives -1, and the getter then throws, so the COLUMN constants must match
                // the schema.
                bookmark._id            = cursor.getInt(cursor.getColumnIndex(column._ID));
                bookmark.mddc_id        = cursor.getString(cursor.getColumnIndex(column.MDDC_ID));
                bookmark.page_index     = cursor.getLong(cursor.getColumnIndex(column.PAGE_INDEX));
                bookmark.page_id        = cursor.getString(cursor.getColumnIndex(column.PAGE_ID));
                // Only the text '1' counts as last. '0', NULL or any other text gives false, so a
                // bookmark read back here never has last set to null.
                bookmark.last           = "1".equals(cursor.getString(cursor.getColumnIndex(column.LAST)));
                bookmarks.add(bookmark);
            } while (cursor.moveToNext());
        }
        cursor.close();
        cursor = null;
        database.close();

        return bookmarks;
    }

    // T_BOOKMARK 
    // _idは指定しない
    public Bookmark insertBookmark(Bookmark bookmark) {
        LogUtils.log("DBHelperDEBUG", "=== entering insertBookmark");
        Bookmark returnBookmark = bookmark;
        long _id = 0L;
        SQLiteDatabase database = this.openDatabase();

        ContentValues values = new ContentValues();
        TABLE.T_BOOKMARK.COLUMN column = new TABLE.T_BOOKMARK.COLUMN();

        values.put(column.MDDC_ID, bookmark.mddc_id);
        values.put(column.PAGE_INDEX, bookmark.page_index);
        values.put(column.PAGE_ID, bookmark.page_id);
        values.put(column.LAST, bookmark.last);
        values.put(column.CREATED_AT, bookmark.created_at);

        // With CONFLICT_IGNORE, a rejected row does not throw. For example, a null mddc_id breaks
        // the NOT NULL rule, and insertWithOnConflict then returns -1, which ends up in _id.
        _id = database.insertWithOnConflict(TABLE.T_BOOKMARK.NAME, dbPath, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The long row id is narrowed to int to fit the model's _id field.
        returnBookmark._id = (int) _id;

        database.close();
        LogUtils.log("DBHelperDEBUG", "_id == " + String.valueOf(_id));
        LogUtils.log("DBHelperDEBUG", "--- leaving insertBookmark");

        return returnBookmark;
    }


    /**
     * Returns the row for mddc_id whose updated_at sorts highest as text, or null when none
     * exists. It runs the full list query and keeps only the first entry.
     */
    public PurchaseHistory getPurchaseHistory(String mddc_id) {
        PurchaseHistory purchaseHistory = null;
        ArrayList<PurchaseHistory> purchaseHistories = getPurchaseHistories(mddc_id);
        if (purchaseHistories.size() > 0) {
            purchaseHistory = purchaseHistories.get(0);
        }
        return purchaseHistory;
    }

    /**
     * Lists every purchase history row, with updated_at sorted descending by plain text comparison
     * of the stored strings. An empty table gives an empty list.
     */
    public ArrayList<PurchaseHistory> getAllPurchaseHistories()
    {
        ArrayList<PurchaseHistory> purchaseHistories = new ArrayList<PurchaseHistory>();

        Cursor cursor;

        TABLE.T_PURCHASE_HISTORY.COLUMN column = new TABLE.T_PURCHASE_HISTORY.COLUMN();
        // SELECT * is mapped by column name, so the order of columns in the table does not matter.
        String sql = "SELECT *" + " FROM " + TABLE.T_PURCHASE_HISTORY.NAME + " ORDER BY " + column.UPDATED_AT + " DESC";

        SQLiteDatabase database = this.openDatabase();

        cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst())
        {
            do
            {
                // PurchaseHistory is an inner class of User, so each row needs an enclosing User
                // instance to build it with u.new.
                User u = new User();
                PurchaseHistory purchaseHistory = u.new PurchaseHistory();
                purchaseHistory._id     = cursor.getInt(cursor.getColumnIndex(column._ID));
                purchaseHistory.user_id = cursor.getString(cursor.getColumnIndex(column.USER_ID));
                purchaseHistory.title   = cursor.getString(cursor.getColumnIndex(column.TITLE));
                purchaseHistory.coin_count  = cursor.getInt(cursor.getColumnIndex(column.COIN_COUNT));
                purchaseHistory.date    = cursor.getString(cursor.getColumnIndex(column.DATE));
                purchaseHistory.mddc_id = cursor.getString(cursor.getColumnIndex(column.MDDC_ID));
                purchaseHistory.version = cursor.getString(cursor.getColumnIndex(column.VERSION));
                purchaseHistory.image_url   = cursor.getString(cursor.getColumnIndex(column.IMAGE_URL));
                purchaseHistory.created_at  = cursor.getString(cursor.getColumnIndex(column.CREATED_AT));
                purchaseHistory.updated_at  = cursor.getString(cursor.getColumnIndex(column.UPDATED_AT));
                purchaseHistory.download_start_time = cursor.getString(cursor.getColumnIndex(column.DOWNLOAD_START_TIME));
                purchaseHistory.download_end_time   = cursor.getString(cursor.getColumnIndex(column.DOWNLOAD_END_TIME));
                purchaseHistory.dl_limit            = cursor.getInt(cursor.getColumnIndex(column.DL_LIMIT));
                // rental is stored as 0 or 1 under the schema CHECK. Utility.isPositive turns the
                // integer read here into the model's flag.
                purchaseHistory.rental = Utility.isPositive(cursor.getInt(cursor.getColumnIndex(column.RENTAL)));
                purchaseHistory.rental_limit_date   = cursor.getString(cursor.getColumnIndex(column.RENTAL_LIMIT_DATE));
                purchaseHistory.permit_end          = cursor.getString(cursor.getColumnIndex(column.PERMIT_END));

                purchaseHistories.add(purchaseHistory);
            } while (cursor.moveToNext());
        }
        cursor.close();
        cursor = null;
        database.close();

        return purchaseHistories;
    }
    
    
    /**
     * Loads every t_bookfile row, most recently updated first, and logs each mapped object field
     * by field. It maps fewer columns than getBookfileByMddcId: author, publisher, magazine,
     * volume, price and image_path stay unset, while display_flag is filled.
     */
    public ArrayList<Bookfile> getAllBookfiles()
    {
        LogUtils.log("DBHelperDEBUG", "=== entering selectAllFromBookfile");
        ArrayList<Bookfile> bookfiles = new ArrayList<Bookfile>();

        Cursor cursor;

        TABLE.T_BOOKFILE.COLUMN column = new TABLE.T_BOOKFILE.COLUMN();
        String sql = "SELECT *" + " FROM " + TABLE.T_BOOKFILE.NAME + " ORDER BY " + column.UPDATED_AT + " DESC";
        SQLiteDatabase database = this.openDatabase();

        cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst())
        {
            do
            {
                Bookfile bookfile = new Bookfile();
                bookfile._id                            = cursor.getInt(cursor.getColumnIndex(column._ID));
                bookfile.mddc_id                        = cursor.getString(cursor.getColumnIndex(column.MDDC_ID));
                bookfile.user_id                        = cursor.getString(cursor.getColumnIndex(column.USER_ID));
                bookfile.title_name                     = cursor.getString(cursor.getColumnIndex(column.TITLE_NAME));
                bookfile.version                        = cursor.getString(cursor.getColumnIndex(column.VERSION));
                bookfile.key                            = cursor.getString(cursor.getColumnIndex(column.KEY));
                bookfile.reading_limit                  = cursor.getString(cursor.getColumnIndex(column.READING_LIMIT));
                bookfile.download_url                   = cursor.getString(cursor.getColumnIndex(column.DOWNLOAD_URL));
                // The schema defaults file_size to 0; a NULL stored by insertBookfile reads as 0 too.
                bookfile.file_size                      = cursor.getLong(cursor.getColumnIndex(column.FILE_SIZE));
                bookfile.file_fullpath                  = cursor.getString(cursor.getColumnIndex(column.FILE_FULLPATH));
                // The reference id column is TEXT, so it is read as a string and converted only
                // when Utility.isNumeric accepts it. NULL or any other text leaves the model field
                // null instead of throwing.
                String downloadmanager_reference_id     = cursor.getString(cursor.getColumnIndex(column.DOWNLOADMANAGER_REFERENCE_ID));
                if (downloadmanager_reference_id != null && Utility.isNumeric(downloadmanager_reference_id)) {
                    bookfile.downloadmanager_reference_id = Long.valueOf(downloadmanager_reference_id);
                } else {
                    bookfile.downloadmanager_reference_id = null;
                }
                bookfile.cancel_flag                    = cursor.getString(cursor.getColumnIndex(column.CANCEL_FLAG));
                // downloaded_file_size is an INTEGER column read as a string, so that a NULL can
                // map to a null Long instead of 0.
                String downloaded_file_size             = cursor.getString(cursor.getColumnIndex(column.DOWNLOADED_FILE_SIZE));
                if (downloaded_file_size != null && Utility.isNumeric(downloaded_file_size)) {
                    bookfile.downloaded_filesize = Long.valueOf(downloaded_file_size);
                } else {
                    bookfile.downloaded_filesize = null;
                }

                bookfile.downloaded_status              = cursor.getInt(cursor.getColumnIndex(column.DOWNLOADED_STATUS));

                bookfile.image_url                      = cursor.getString(cursor.getColumnIndex(column.IMAGE_URL));
                bookfile.created_at                     = cursor.getString(cursor.getColumnIndex(column.CREATED_AT));
                bookfile.updated_at                     = cursor.getString(cursor.getColumnIndex(column.UPDATED_AT));
                bookfile.enqueued_at                    = cursor.getString(cursor.getColumnIndex(column.ENQUEUED_AT));
                // display_flag is an INTEGER column, but the model holds it as a string; the
                // schema default 1 is read as "1".
                bookfile.display_flag                   = cursor.getString(cursor.getColumnIndex(column.DISPLAY_FLAG));
                bookfile.rental                         = Utility.isPositive(cursor.getInt(cursor.getColumnIndex(column.RENTAL)));
                bookfile.rental_limit_date              = cursor.getString(cursor.getColumnIndex(column.RENTAL_LIMIT_DATE));

                bookfiles.add(bookfile);

                // Each mapped row is logged in full, so the log output grows with the number of
                // stored book files.
                LogUtils.log("DBHelperDEBUG", "=== T_BOOKFILE");
                LogUtils.log("DBHelperDEBUG", "[b._id] " + bookfile._id);
                LogUtils.log("DBHelperDEBUG", "[b.file_fullpath] " + bookfile.file_fullpath);
                LogUtils.log("DBHelperDEBUG", "[b.downloadmanager_reference_id] " + bookfile.downloadmanager_reference_id);
                LogUtils.log("DBHelperDEBUG", "[b.cancel_flag] " + bookfile.cancel_flag);
                LogUtils.log("DBHelperDEBUG", "[b.downloaded_filesize] " + bookfile.downloaded_filesize);
                LogUtils.log("DBHelperDEBUG", "[b.downloaded_status] " + bookfile.downloaded_status);
                LogUtils.log("DBHelperDEBUG", "[b.mddc_id] " + bookfile.mddc_id);
                LogUtils.log("DBHelperDEBUG", "[b.user_id] " + bookfile.user_id);
                LogUtils.log("DBHelperDEBUG", "[b.title_name] " + bookfile.title_name);
                LogUtils.log("DBHelperDEBUG", "[b.version] " + bookfile.version);
                LogUtils.log("DBHelperDEBUG", "[b.key] " + bookfile.key);
                LogUtils.log("DBHelperDEBUG", "[b.reading_limit] " + bookfile.reading_limit);
                LogUtils.log("DBHelperDEBUG", "[b.image_url] " + bookfile.image_url);
                LogUtils.log("DBHelperDEBUG", "[b.download_url] " + bookfile.download_url);
                LogUtils.log("DBHelperDEBUG", "[b.created_at] " + bookfile.created_at);
                LogUtils.log("DBHelperDEBUG", "[b.updated_at] " + bookfile.updated_at);
                LogUtils.log("DBHelperDEBUG", "[b.enqueued_at] " + bookfile.enqueued_at);
                LogUtils.log("DBHelperDEBUG", "[b.diplay_flag" + bookfile.display_flag);
                LogUtils.log("DBHelperDEBUG", "[b.rental] " + String.valueOf(bookfile.rental));
                LogUtils.log("DBHelperDEBUG", "[b.rental_limit_date] " + bookfile.rental_limit_date);
                LogUtils.log("DBHelperDEBUG", "--- T_BOOKFILE");

            } while (cursor.moveToNext());
        }
        cursor.close();
        cursor = null;
        database.close();
        LogUtils.log("DBHelperDEBUG", "--- leaving selectAllFromBookfile");

        return bookfiles;
    }
    
    /**
     * Delegates to deleteBookfile, so the row is matched by both _id and mddc_id, and hands back
     * the argument unchanged.
     */
    public Bookfile deleteRealFile(Bookfile bookfile)
    {
        LogUtils.log("DBHelperDEBUG", "=== entering deleteRealFile");
        deleteBookfile(bookfile);
        LogUtils.log("DBHelperDEBUG", "--- leaving deleteRealFile");
        return bookfile;
    }

    /**
     * Counts rows whose downloaded_status is either the NOTYET or the RUNNING value of
     * Constants.DownloadStatus. COUNT always yields exactly one row, so the loop body runs once,
     * and the result is 0 when nothing matches. For example, two NOTYET rows and one RUNNING row
     * give 3.
     */
    public int countDownloadingBookfiles()
    {
        // ダウンロード中ファイルの件数を取得する
        LogUtils.log("DBHelperDEBUG", "=== entering selectBookfileByDownloading");

        int downloadable_file_count = 0;
        String sql;
        Cursor cur = null;

        TABLE.T_BOOKFILE.COLUMN column = new TABLE.T_BOOKFILE.COLUMN();
        // not yetとdownloadingの合算値をカウントする
        sql = "SELECT COUNT(1)"
                + " FROM " + TABLE.T_BOOKFILE.NAME
                + " WHERE " + column.DOWNLOADED_STATUS + " " + "IN (" + String.format("%d,%d", Constants.DownloadStatus.NOTYET.getValue(), Constants.DownloadStatus.RUNNING.getValue()) + ")";

        SQLiteDatabase database = this.openDatabase();
        cur = database.rawQuery(sql, null);
        if (cur.moveToFirst())
        {
            do
            {
                // Column 0 is the single COUNT value.
                downloadable_file_count = cur.getInt(0);
            } while (cur.moveToNext());
        }
        cur.close();
        cur = null;
        database.close();

        LogUtils.log("DBHelperDEBUG", "--- leaving selectBookfileByDownloading");
        return downloadable_file_count;
    }

    /**
     * Returns rows that have left NOTYET and carry a non-empty enqueued_at, oldest queue time
     * first by text order of the stored strings. Rows created by insertBookfileFromPurchase start
     * with an empty enqueued_at, and updateBookfile can reset the field to an empty string. Either
     * case keeps the row out of this list or takes it out.
     */
    public ArrayList<Bookfile> getEnqueuedBookfiles()
    {
        LogUtils.log("DBHelperDEBUG", "=== entering selectBookfileByEnqueued");
        ArrayList<Bookfile> bookfiles = new ArrayList<Bookfile>();
        Cursor cursor;

        TABLE.T_BOOKFILE.COLUMN column = new TABLE.T_BOOKFILE.COLUMN();
        // A NULL downloaded_status is also left out, since NULL NOT IN (...) is never true; the
        // schema gives the column a default of 0.
        String sql = "SELECT *" + " FROM " + TABLE.T_BOOKFILE.NAME
                + " WHERE " + column.DOWNLOADED_STATUS + " " + "NOT IN (" + String.valueOf(Constants.DownloadStatus.NOTYET.getValue()) + ")"
                + " AND " + column.ENQUEUED_AT + " IS NOT NULL AND " + column.ENQUEUED_AT + " <> '' ORDER BY " + column.ENQUEUED_AT + " ASC";
        SQLiteDatabase database = this.openDatabase();
        cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst())
        {
            do
            {
                Bookfile bookfile = new Bookfile();
                bookfile._id                            = cursor.getInt(cursor.getColumnIndex(column._ID));
                bookfile.mddc_id                        = cursor.getString(cursor.getColumnIndex(column.MDDC_ID));
                bookfile.user_id                        = cursor.getString(cursor.getColumnIndex(column.USER_ID));
                bookfile.title_name                     = cursor.getString(cursor.getColumnIndex(column.TITLE_NAME));
                bookfile.version                        = cursor.getString(cursor.getColumnIndex(column.VERSION));
                bookfile.key                            = cursor.getString(cursor.getColumnIndex(column.KEY));
                bookfile.reading_limit                  = cursor.getString(cursor.getColumnIndex(column.READING_LIMIT));
                bookfile.download_url                   = cursor.getString(cursor.getColumnIndex(column.DOWNLOAD_URL));
                bookfile.file_size                      = cursor.getLong(cursor.getColumnIndex(column.FILE_SIZE));
                bookfile.file_fullpath                  = cursor.getString(cursor.getColumnIndex(column.FILE_FULLPATH));
                String downloadmanager_reference_id     = cursor.getString(cursor.getColumnIndex(column.DOWNLOADMANAGER_REFERENCE_ID));
                if (downloadmanager_reference_id != null && Utility.isNumeric(downloadmanager_reference_id)) {
                    bookfile.downloadmanager_reference_id = Long.valueOf(downloadmanager_reference_id);
                } else {
                    bookfile.downloadmanager_reference_id = null;
                }
                bookfile.cancel_flag                    = cursor.getString(cursor.getColumnIndex(column.CANCEL_FLAG));
                String downloaded_file_size             = cursor.getString(cursor.getColumnIndex(column.DOWNLOADED_FILE_SIZE));
                if (downloaded_file_size != null && Utility.isNumeric(downloaded_file_size)) {
                    bookfile.downloaded_filesize = Long.valueOf(downloaded_file_size);
                } else {
                    bookfile.downloaded_filesize = null;
                }

                bookfile.downloaded_status              = cursor.getInt(cursor.getColumnIndex(column.DOWNLOADED_STATUS));

                bookfile.image_url                      = cursor.getString(cursor.getColumnIndex(column.IMAGE_URL));
                bookfile.created_at                     = cursor.getString(cursor.getColumnIndex(column.CREATED_AT));
                bookfile.updated_at                     = cursor.getString(cursor.getColumnIndex(column.UPDATED_AT));
                bookfile.enqueued_at                    = cursor.getString(cursor.getColumnIndex(column.ENQUEUED_AT));
                bookfile.display_flag                   = cursor.getString(cursor.getColumnIndex(column.DISPLAY_FLAG));
                bookfile.rental                         = Utility.isPositive(cursor.getInt(cursor.getColumnIndex(column.RENTAL)));
                bookfile.rental_limit_date              = cursor.getString(cursor.getColumnIndex(column.RENTAL_LIMIT_DATE));

                bookfiles.add(bookfile);
            } while (cursor.moveToNext());
        }
        cursor.close();
        cursor = null;
        database.close();

        LogUtils.log("DBHelperDEBUG", "--- leaving selectBookfileByEnqueued");
        return bookfiles;
    }

    /**
     * Works as an upsert keyed by mddc_id and created_at. It loads all rows for the mddc_id; if
     * one has the same created_at string, it copies that row's _id into the argument and updates
     * it, otherwise it inserts a new row. Example: stored rows for "A" have created_at T1 and T2.
     * Saving "A" with T2 updates the T2 row, while saving it with T3 adds a third row.
     */
    public PurchaseHistory savePurchaseHistory(PurchaseHistory purchaseHistory) {
        PurchaseHistory tmpPurchaseHistory;
        ArrayList<PurchaseHistory> purchaseHistories = getPurchaseHistories(purchaseHistory.mddc_id);
        if (purchaseHistories != null && purchaseHistories.size() > 0) {
            for (PurchaseHistory tmp : purchaseHistories) {
                // Rows are checked in updated_at-descending order and the first match wins.
                // updatePurchaseHistory then rewrites only that row's changeable columns.
                if (tmp.created_at.equals(purchaseHistory.created_at) ) {
                    purchaseHistory._id = tmp._id;
                    tmpPurchaseHistory = updatePurchaseHistory(purchaseHistory);
                    return tmpPurchaseHistory;
                }
            }
            tmpPurchaseHistory = insertPurchaseHistory(purchaseHistory);
        } else {
            tmpPurchaseHistory = insertPurchaseHistory(purchaseHistory);
        }

        return tmpPurchaseHistory;
    }

    /**
     * Same row mapping as getAllPurchaseHistories, limited to one mddc_id through a bound
     * parameter. getPurchaseHistory and savePurchaseHistory rely on the updated_at-descending
     * order to decide which row they see first.
     */
    public ArrayList<PurchaseHistory> getPurchaseHistories(String mddc_id)
    {
        ArrayList<PurchaseHistory> purchaseHistories = new ArrayList<PurchaseHistory>();

        Cursor cursor;

        TABLE.T_PURCHASE_HISTORY.COLUMN column = new TABLE.T_PURCHASE_HISTORY.COLUMN();
        String sql = "SELECT *" + " FROM " + TABLE.T_PURCHASE_HISTORY.NAME + " WHERE " + column.MDDC_ID + " = ?" + " ORDER BY " + column.UPDATED_AT + " DESC";
        SQLiteDatabase database = this.openDatabase();
        cursor = database.rawQuery(sql, new String[]{String.valueOf(mddc_id)});
        if (cursor.moveToFirst())
        {
            do
            {
                User u = new User();
                PurchaseHistory purchaseHistory = u.new PurchaseHistory();
                purchaseHistory._id     = cursor.getInt(cursor.getColumnIndex(column._ID));
                purchaseHistory.user_id = cursor.getString(cursor.getColumnIndex(column.USER_ID));
                purchaseHistory.title   = cursor.getString(cursor.getColumnIndex(column.TITLE));
                purchaseHistory.coin_count  = cursor.getInt(cursor.getColumnIndex(column.COIN_COUNT));
                purchaseHistory.date    = cursor.getString(cursor.getColumnIndex(column.DATE));
                purchaseHistory.mddc_id = cursor.getString(cursor.getColumnIndex(column.MDDC_ID));
                purchaseHistory.version = cursor.getString(cursor.getColumnIndex(column.VERSION));
                purchaseHistory.image_url   = cursor.getString(cursor.getColumnIndex(column.IMAGE_URL));
                purchaseHistory.created_at  = cursor.getString(cursor.getColumnIndex(column.CREATED_AT));
                purchaseHistory.updated_at  = cursor.getString(cursor.getColumnIndex(column.UPDATED_AT));
                purchaseHistory.download_start_time = cursor.getString(cursor.getColumnIndex(column.DOWNLOAD_START_TIME));
                purchaseHistory.download_end_time   = cursor.getString(cursor.getColumnIndex(column.DOWNLOAD_END_TIME));
                purchaseHistory.dl_limit            = cursor.getInt(cursor.getColumnIndex(column.DL_LIMIT));
                purchaseHistory.rental = Utility.isPositive(cursor.getInt(cursor.getColumnIndex(column.RENTAL)));
                purchaseHistory.rental_limit_date   = cursor.getString(cursor.getColumnIndex(column.RENTAL_LIMIT_DATE));
                purchaseHistory.permit_end          = cursor.getString(cursor.getColumnIndex(column.PERMIT_END));

                purchaseHistories.add(purchaseHistory);
            } while (cursor.moveToNext());
        }
        cursor.close();
        cursor = null;
        database.close();

        return purchaseHistories;
    }

    // T_PURCHASE_HISTORY
    // _idは指定しない
    public PurchaseHistory insertPurchaseHistory(PurchaseHistory purchaseHistory) {
        LogUtils.log("DBHelperDEBUG", "=== entering insertPurchaseHistory");
        logPurchaseHistory(purchaseHistory);
        PurchaseHistory returnPurchaseHistory = purchaseHistory;
        long _id = 0L;
        SQLiteDatabase database = this.openDatabase();

        ContentValues values = new ContentValues();
        TABLE.T_PURCHASE_HISTORY.COLUMN column = new TABLE.T_PURCHASE_HISTORY.COLUMN();

        values.put(column.USER_ID, purchaseHistory.user_id);
        values.put(column.TITLE, purchaseHistory.title);
        values.put(column.COIN_COUNT, purchaseHistory.coin_count);
        values.put(column.DATE, purchaseHistory.date);
        values.put(column.MDDC_ID, purchaseHistory.mddc_id);
        values.put(column.VERSION, purchaseHistory.version);
        values.put(column.IMAGE_URL, purchaseHistory.image_url);
        values.put(column.CREATED_AT, purchaseHistory.created_at);
        values.put(column.UPDATED_AT, purchaseHistory.updated_at);
        // This line only logs the current time from Utility.getJstDateString; every stored value
        // comes from the argument.
        LogUtils.log("DBHelper", "   === insertPurchaseHistory DATE==" + Utility.getJstDateString() +  " ---");
        values.put(column.DOWNLOAD_START_TIME, purchaseHistory.download_start_time);
        values.put(column.DOWNLOAD_END_TIME, purchaseHistory.download_end_time);
        values.put(column.DL_LIMIT, purchaseHistory.dl_limit);
        values.put(column.RENTAL, purchaseHistory.rental);
        values.put(column.RENTAL_LIMIT_DATE, purchaseHistory.rental_limit_date);
        values.put(column.PERMIT_END, purchaseHistory.permit_end);

        // A NOT NULL violation on mddc_id is skipped rather than thrown, which leaves _id at -1.
        _id = database.insertWithOnConflict(TABLE.T_PURCHASE_HISTORY.NAME, dbPath, values, SQLiteDatabase.CONFLICT_IGNORE);
        returnPurchaseHistory._id = (int) _id;

        database.close();
        LogUtils.log("DBHelperDEBUG", "_id == " + String.valueOf(_id));
        LogUtils.log("DBHelperDEBUG", "--- leaving insertPurchaseHistory");

        return returnPurchaseHistory;
    }


    /**
     * Updates the row matched by both _id and mddc_id. It changes only updated_at, the download
     * start and end times, dl_limit, rental, rental_limit_date and permit_end. user_id, title,
     * coin_count, date, version, image_url and created_at keep their stored values. The argument
     * is returned as given, and an update that touches no row shows up only in the log.
     */
    public PurchaseHistory updatePurchaseHistory(PurchaseHistory purchaseHistory)
    {
        LogUtils.log("DBHelperDEBUG", "=== entering updatePurchaseHistory");
        logPurchaseHistory(purchaseHistory);

        // データベースに接続
        SQLiteDatabase database = this.openDatabase();

        // SQL文の作成
        ContentValues values = new ContentValues();
        TABLE.T_PURCHASE_HISTORY.COLUMN column = new TABLE.T_PURCHASE_HISTORY.COLUMN();

        // _id and mddc_id are also the WHERE keys, so writing them sets each column to the value
        // it already holds.
        values.put(column._ID, purchaseHistory._id);
        values.put(column.MDDC_ID, purchaseHistory.mddc_id);
        values.put(column.UPDATED_AT, purchaseHistory.updated_at);
        values.put(column.DOWNLOAD_START_TIME, purchaseHistory.download_start_time);
        values.put(column.DOWNLOAD_END_TIME, purchaseHistory.download_end_time);
        values.put(column.DL_LIMIT, purchaseHistory.dl_limit);
        values.put(column.RENTAL, purchaseHistory.rental);
        values.put(column.RENTAL_LIMIT_DATE, purchaseHistory.rental_limit_date);
        values.put(column.PERMIT_END, purchaseHistory.permit_end);

        // SQLの実行
        long updatedRow = database.update(TABLE.T_PURCHASE_HISTORY.NAME, values, "_id=? AND mddc_id=?", new String[]{String.valueOf(purchaseHistory._id), String.valueOf(purchaseHistory.mddc_id)});
        database.close();
        LogUtils.log("DBHelperDEBUG", "number of updated records == " + String.valueOf(updatedRow));

        LogUtils.log("DBHelperDEBUG", "--- leaving updatePurchaseHistory");
        return purchaseHistory;
    }

    /**
     * Returns the most recently updated row for mddc_id, by text order of updated_at, or null when
     * there is none. All matching rows are mapped before the first one is kept. Unlike
     * getAllBookfiles, it fills author, publisher, magazine, volume, price and image_path, but not
     * display_flag.
     */
    public Bookfile getBookfileByMddcId(String mddc_id)
    {
        Bookfile selectedBookfile = null;
        Cursor cursor;

        String sql = null;
        // SQL文の作成
        TABLE.T_BOOKFILE.COLUMN column = new TABLE.T_BOOKFILE.COLUMN();
        sql = "SELECT *" + " FROM " + TABLE.T_BOOKFILE.NAME + " WHERE " + column.MDDC_ID + " = ? ORDER BY " + column.UPDATED_AT + " DESC";
        ArrayList<Bookfile> bookfiles = new ArrayList<Bookfile>();
        SQLiteDatabase database = this.openDatabase();

        cursor = database.rawQuery(sql, new String[]{String.valueOf(mddc_id)});
        if (cursor.moveToFirst())
        {
            do {
                Bookfile bookfile = new Bookfile();
                bookfile._id            = cursor.getInt(cursor.getColumnIndex(column._ID));
                bookfile.mddc_id        = cursor.getString(cursor.getColumnIndex(column.MDDC_ID));
                bookfile.user_id        = cursor.getString(cursor.getColumnIndex(column.USER_ID));
                bookfile.version        = cursor.getString(cursor.getColumnIndex(column.VERSION));
                bookfile.key            = cursor.getString(cursor.getColumnIndex(column.KEY));
                bookfile.reading_limit  = cursor.getString(cursor.getColumnIndex(column.READING_LIMIT));
                bookfile.title_name     = cursor.getString(cursor.getColumnIndex(column.TITLE_NAME));
                bookfile.author_name    = cursor.getString(cursor.getColumnIndex(column.AUTHOR_NAME));
                bookfile.publisher_name = cursor.getString(cursor.getColumnIndex(column.PUBLISHER_NAME));
                bookfile.magazine_name  = cursor.getString(cursor.getColumnIndex(column.MAGAZINE_NAME));
                bookfile.volume         = cursor.getInt(cursor.getColumnIndex(column.VOLUME));
                bookfile.price          = cursor.getInt(cursor.getColumnIndex(column.PRICE));
                bookfile.download_url   = cursor.getString(cursor.getColumnIndex(column.DOWNLOAD_URL));
                bookfile.file_size      = Long.valueOf(cursor.getInt(cursor.getColumnIndex(column.FILE_SIZE)));
                bookfile.file_fullpath  = cursor.getString(cursor.getColumnIndex(column.FILE_FULLPATH));

                String downloadmanager_reference_id = String.valueOf(cursor.getString(cursor.getColumnIndex(column.DOWNLOADMANAGER_REFERENCE_ID)));
                if (downloadmanager_reference_id != null && Utility.isNumeric(downloadmanager_reference_id)) {
                    bookfile.downloadmanager_reference_id = Long.valueOf(downloadmanager_reference_id);
                } else {
                    bookfile.downloadmanager_reference_id = null;
                }

                String cancel_flag = cursor.getString(cursor.getColumnIndex(column.CANCEL_FLAG));
                if (cancel_flag != null) {
                    bookfile.cancel_flag                    = cancel_flag;
                } else {
                    bookfile.cancel_flag = null;
                }

                bookfile.cancel_flag    = cursor.getString(cursor.getColumnIndex(column.CANCEL_FLAG));
                String downloaded_file_size             = cursor.getString(cursor.getColumnIndex(column.DOWNLOADED_FILE_SIZE));
                if (downloaded_file_size != null && Utility.isNumeric(downloaded_file_size)) {
                    bookfile.downloaded_filesize = Long.valueOf(downloaded_file_size);
                } else {
                    bookfile.downloaded_filesize = null;
                }
                bookfile.downloaded_status   = cursor.getInt(cursor.getColumnIndex(column.DOWNLOADED_STATUS));
                bookfile.image_url        = cursor.getString(cursor.getColumnIndex(column.IMAGE_URL));
                bookfile.image_path        = cursor.getString(cursor.getColumnIndex(column.IMAGE_PATH));
                bookfile.created_at      = cursor.getString(cursor.getColumnIndex(column.CREATED_AT));
                bookfile.updated_at      = cursor.getString(cursor.getColumnIndex(column.UPDATED_AT));
                bookfile.enqueued_at        = cursor.getString(cursor.getColumnIndex(column.ENQUEUED_AT));
                bookfile.rental   = Utility.isPositive(cursor.getInt(cursor.getColumnIndex(column.RENTAL)));
                bookfile.rental_limit_date      = cursor.getString(cursor.getColumnIndex(column.RENTAL_LIMIT_DATE));
                bookfiles.add(bookfile);
            } while (cursor.moveToNext());
        }
        cursor.close();
        cursor = null;
        database.close();
        // The list is in updated_at-descending order, so index 0 is the latest row; an empty
        // result gives null.
        if (bookfiles.size() > 0) {
            selectedBookfile = bookfiles.get(0);
        }
        return selectedBookfile;
    }

    /**
     * Finds the book file whose stored reference text equals the decimal form of reference_id. For
     * example, 42 builds WHERE downloadmanager_reference_id='42', which matches a row where
     * insertBookfile or updateBookfile stored the Long 42, because TEXT affinity saved it as '42'.
     * If several rows share the reference, the most recently updated one is returned; if none
     * match, the result is null.
     */
    public Bookfile getBookfileByReferenceId(long reference_id)
    {
        Bookfile selectedBookfile = null;
        Cursor cursor;
        String reference_id_str = String.valueOf(reference_id);

        // SQL文の作成
        TABLE.T_BOOKFILE.COLUMN column = new TABLE.T_BOOKFILE.COLUMN();
        // The long's decimal text is quoted and compared with the TEXT column. A long's text holds
        // only digits and possibly a leading minus sign.
        String sql = "SELECT *" + " FROM " + TABLE.T_BOOKFILE.NAME + " WHERE " + column.DOWNLOADMANAGER_REFERENCE_ID + "=" + "'" + reference_id_str + "' ORDER BY " + column.UPDATED_AT + " DESC";
        ArrayList<Bookfile> bookfiles = new ArrayList<Bookfile>();
        SQLiteDatabase database = this.openDatabase();

        cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst())
        {
            do {
                Bookfile bookfile = new Bookfile();

                bookfile._id            = cursor.getInt(cursor.getColumnIndex(column._ID));
                bookfile.mddc_id        = cursor.getString(cursor.getColumnIndex(column.MDDC_ID));
                bookfile.user_id        = cursor.getString(cursor.getColumnIndex(column.USER_ID));
                bookfile.version        = cursor.getString(cursor.getColumnIndex(column.VERSION));
                bookfile.key            = cursor.getString(cursor.getColumnIndex(column.KEY));
                bookfile.reading_limit  = cursor.getString(cursor.getColumnIndex(column.READING_LIMIT));
                bookfile.title_name     = cursor.getString(cursor.getColumnIndex(column.TITLE_NAME));
                bookfile.author_name    = cursor.getString(cursor.getColumnIndex(column.AUTHOR_NAME));
                bookfile.publisher_name = cursor.getString(cursor.getColumnIndex(column.PUBLISHER_NAME));
                bookfile.magazine_name  = cursor.getString(cursor.getColumnIndex(column.MAGAZINE_NAME));
                bookfile.volume         = cursor.getInt(cursor.getColumnIndex(column.VOLUME));
                bookfile.price          = cursor.getInt(cursor.getColumnIndex(column.PRICE));
                bookfile.download_url   = cursor.getString(cursor.getColumnIndex(column.DOWNLOAD_URL));
                bookfile.file_size      = cursor.getLong(cursor.getColumnIndex(column.FILE_SIZE));
                bookfile.file_fullpath  = cursor.getString(cursor.getColumnIndex(column.FILE_FULLPATH));
                // Every row reaching this point matched the decimal text of a long, so the stored
                // text parses directly with Long.valueOf.
                bookfile.downloadmanager_reference_id
                                        = Long.valueOf(cursor.getString(cursor.getColumnIndex(column.DOWNLOADMANAGER_REFERENCE_ID)));
                bookfile.cancel_flag    = cursor.getString(cursor.getColumnIndex(column.CANCEL_FLAG));
                String downloaded_file_size = cursor.getString(cursor.getColumnIndex(column.DOWNLOADED_FILE_SIZE));
                // A NULL maps to a null Long; any other stored value is parsed with Long.valueOf.
                bookfile.downloaded_filesize = downloaded_file_size != null ? Long.valueOf(downloaded_file_size) : null;
                bookfile.downloaded_status   = cursor.getInt(cursor.getColumnIndex(column.DOWNLOADED_STATUS));

                bookfile.image_url        = cursor.getString(cursor.getColumnIndex(column.IMAGE_URL));
                bookfile.image_path        = cursor.getString(cursor.getColumnIndex(column.IMAGE_PATH));
                bookfile.created_at      = cursor.getString(cursor.getColumnIndex(column.CREATED_AT));
                bookfile.updated_at      = cursor.getString(cursor.getColumnIndex(column.UPDATED_AT));

                bookfile.enqueued_at        = cursor.getString(cursor.getColumnIndex(column.ENQUEUED_AT));
                bookfile.rental   = Utility.isPositive(cursor.getInt(cursor.getColumnIndex(column.RENTAL)));
                bookfile.rental_limit_date      = cursor.getString(cursor.getColumnIndex(column.RENTAL_LIMIT_DATE));
                bookfiles.add(bookfile);

            } while (cursor.moveToNext());
        }
        cursor.close();
        cursor = null;
        database.close();

        if (bookfiles.size() > 0) {
            selectedBookfile = bookfiles.get(0);
        }
        return selectedBookfile;
    }

    /**
     * Deletes the row only when both _id and mddc_id match the argument. An object whose mddc_id
     * differs from the stored one therefore deletes nothing. The count is logged, not returned.
     */
    public void deleteBookfile(Bookfile bookfile)
    {
        LogUtils.log("DBHelperDEBUG", "=== entering deleteBookFile");
        SQLiteDatabase database = this.openDatabase();
        long deletedRow = database.delete(TABLE.T_BOOKFILE.NAME, "_id=? AND mddc_id=?", new String[]{String.valueOf(bookfile._id), String.valueOf(bookfile.mddc_id)});
        database.close();
        LogUtils.log("DBHelperDEBUG", "number of Deleted records == " + String.valueOf(deletedRow));
        LogUtils.log("DBHelperDEBUG", "--- leaving deleteBookFile");
    }


    // T_BOOKFILE
    // _idは指定しない
    public Bookfile insertBookfileFromPurchase(PurchaseHistory ph) {
        LogUtils.log("DBHelperDEBUG", "=== entering insertBookfile");
        long _id = 0L;
        SQLiteDatabase database = this.openDatabase();

        ContentValues values = new ContentValues();
        TABLE.T_BOOKFILE.COLUMN column = new TABLE.T_BOOKFILE.COLUMN();

        values.put(column.MDDC_ID, ph.mddc_id);
        values.put(column.USER_ID, ph.user_id);
        values.put(column.TITLE_NAME, ph.title);
        values.put(column.VERSION, ph.version);
        values.put(column.IMAGE_URL, ph.image_url);
        values.put(column.CREATED_AT, Utility.getIsoTimestamp());
        // This updated_at is the value getBookfileByMddcId sorts on during the read-back below.
        values.put(column.UPDATED_AT, Utility.getIsoTimestamp());
        // An empty string rather than NULL. getEnqueuedBookfiles leaves out both, and
        // updateBookfile's plain null check lets a later call set the field or reset it to empty.
        values.put(column.ENQUEUED_AT, "");
        // Matches the schema default of 1 for display_flag.
        values.put(column.DISPLAY_FLAG, Integer.valueOf(1));
        values.put(column.RENTAL, ph.rental);
        values.put(column.RENTAL_LIMIT_DATE, ph.rental_limit_date);

        // SQLの実行
        _id = database.insertWithOnConflict(TABLE.T_BOOKFILE.NAME, dbPath, values, SQLiteDatabase.CONFLICT_IGNORE);
        database.close();

        // The read-back opens a fresh connection after the close above. It returns the row just
        // inserted only if no other row for the same mddc_id has a later updated_at text.
        Bookfile bookfile = getBookfileByMddcId(ph.mddc_id);
        LogUtils.log("DBHelperDEBUG", "_id == " + String.valueOf(_id));
        LogUtils.log("DBHelperDEBUG", "--- leaving insertBookfile");
        return bookfile;
    }


    // T_BOOKFILE
    // _idは指定しない
    public Bookfile insertBookfile(Bookfile bookfile) {
        LogUtils.log("DBHelperDEBUG", "=== entering insertBookfile");
        long _id = 0L;
        SQLiteDatabase database = this.openDatabase();

        ContentValues values = new ContentValues();
        TABLE.T_BOOKFILE.COLUMN column = new TABLE.T_BOOKFILE.COLUMN();

        values.put(column.MDDC_ID, bookfile.mddc_id);
        values.put(column.USER_ID, bookfile.user_id);
        values.put(column.VERSION, bookfile.version);
        values.put(column.KEY, bookfile.key);
        values.put(column.READING_LIMIT, bookfile.reading_limit);
        values.put(column.TITLE_NAME, bookfile.title_name);
        values.put(column.AUTHOR_NAME, bookfile.author_name);
        values.put(column.PUBLISHER_NAME, bookfile.publisher_name);
        values.put(column.MAGAZINE_NAME, bookfile.magazine_name);
        values.put(column.VOLUME, bookfile.volume);
        values.put(column.PRICE, bookfile.price);
        values.put(column.DOWNLOAD_URL, bookfile.download_url);
        values.put(column.FILE_SIZE, bookfile.file_size);
        // The Long reference id is stored in a TEXT column as its decimal text, which is the form
        // getBookfileByReferenceId queries.
        values.put(column.DOWNLOADMANAGER_REFERENCE_ID, bookfile.downloadmanager_reference_id);
        values.put(column.FILE_FULLPATH, bookfile.file_fullpath);
        values.put(column.CANCEL_FLAG, bookfile.cancel_flag);
        values.put(column.DOWNLOADED_FILE_SIZE, bookfile.downloaded_filesize);
        values.put(column.DOWNLOADED_STATUS, bookfile.downloaded_status);
        values.put(column.IMAGE_URL, bookfile.image_url);
        values.put(column.IMAGE_PATH, bookfile.image_path);
        values.put(column.CREATED_AT, Utility.getIsoTimestamp());
        values.put(column.UPDATED_AT, Utility.getIsoTimestamp());
        values.put(column.ENQUEUED_AT, bookfile.enqueued_at);
        values.put(column.DISPLAY_FLAG, Integer.valueOf(1));
        values.put(column.RENTAL, bookfile.rental);
        values.put(column.RENTAL_LIMIT_DATE, bookfile.rental_limit_date);

        // SQLの実行
        _id = database.insertWithOnConflict(TABLE.T_BOOKFILE.NAME, dbPath, values, SQLiteDatabase.CONFLICT_IGNORE);
        database.close();

        LogUtils.log("DBHelperDEBUG", "_id == " + String.valueOf(_id));
        LogUtils.log("DBHelperDEBUG", "--- leaving insertBookfile");
        return bookfile;
    }


    /**
     * Writes any set of column/value pairs to the row matched by _id and mddc_id. The first
     * element of each pair is a column name and the second is its value as text. Column affinity
     * converts numeric text in INTEGER columns, so ("downloaded_status", "2") stores the integer
     * 2. params must hold at least one pair, because SQLiteDatabase.update rejects empty values
     * with IllegalArgumentException.
     */
    public Bookfile updateBookfileFields(Bookfile bookfile, ArrayList<Pair<String, String>> params)
    {
        LogUtils.log("DBHelperDEBUG", "=== entering updateBookFile");
        SQLiteDatabase database = this.openDatabase();

        ContentValues values = new ContentValues();

        for (Pair<String, String> param : params) {
            // A repeated column name keeps its last value, since ContentValues.put replaces an
            // earlier entry for the same key.
            values.put(param.first, param.second);
        }

        // SQLの実行
        long updatedRow = database.update(TABLE.T_BOOKFILE.NAME, values, "_id=? AND mddc_id=?", new String[]{String.valueOf(bookfile._id), String.valueOf(bookfile.mddc_id)});
        database.close();

        LogUtils.log("DBHelperDEBUG", "number of Updated records == " + String.valueOf(updatedRow));
        LogUtils.log("DBHelperDEBUG", "--- leaving updateBookFile");
        return bookfile;
    }

    /**
     * Partially updates the row matched by _id and mddc_id. String fields are written only when
     * not blank and boxed numbers only when not null, so a blank or null field keeps the stored
     * value and cannot clear it. rental is the exception, since it is always written, and
     * enqueued_at is written whenever it is non-null, including an empty string. The object is
     * returned unchanged.
     */
    public Bookfile updateBookfile(Bookfile bookfile)
    {
        LogUtils.log("DBHelperDEBUG", "=== entering updateBookFile");
        SQLiteDatabase database = this.openDatabase();

        ContentValues values = new ContentValues();
        TABLE.T_BOOKFILE.COLUMN column = new TABLE.T_BOOKFILE.COLUMN();

        // mddc_id is also a WHERE key, so writing it here sets the column to the value it already
        // holds.
        if (!Utility.isBlank(bookfile.mddc_id))
           values.put(column.MDDC_ID, bookfile.mddc_id);
        if (!Utility.isBlank(bookfile.user_id))
            values.put(column.USER_ID, bookfile.user_id);
        if (!Utility.isBlank(bookfile.version))
            values.put(column.VERSION, bookfile.version);
        if (!Utility.isBlank(bookfile.key))
            values.put(column.KEY, bookfile.key);
        if (!Utility.isBlank(bookfile.reading_limit))
            values.put(column.READING_LIMIT, bookfile.reading_limit);
        if (!Utility.isBlank(bookfile.title_name))
            values.put(column.TITLE_NAME, bookfile.title_name);
        if (!Utility.isBlank(bookfile.author_name))
            values.put(column.AUTHOR_NAME, bookfile.author_name);
        if (!Utility.isBlank(bookfile.publisher_name))
            values.put(column.PUBLISHER_NAME, bookfile.publisher_name);
        if (!Utility.isBlank(bookfile.magazine_name))
            values.put(column.MAGAZINE_NAME, bookfile.magazine_name);
        if (bookfile.volume != null)
            values.put(column.VOLUME, bookfile.volume);
        if (bookfile.price != null)
            values.put(column.PRICE, bookfile.price);

        if (bookfile.file_size != null)
            values.put(column.FILE_SIZE, bookfile.file_size);

        if (!Utility.isBlank(bookfile.download_url))
            values.put(column.DOWNLOAD_URL, bookfile.download_url);

        // The Long is stored as decimal text in the TEXT column, matching the lookup in
        // getBookfileByReferenceId.
        if (bookfile.downloadmanager_reference_id != null)
           values.put(column.DOWNLOADMANAGER_REFERENCE_ID, bookfile.downloadmanager_reference_id);

        if (!Utility.isBlank(bookfile.file_fullpath))
            values.put(column.FILE_FULLPATH, bookfile.file_fullpath);
        // cancel_flag is held as a string but parsed with Integer.valueOf. It must be integer
        // text, such as the schema default "0"; any other text throws NumberFormatException before
        // the update runs.
        if (bookfile.cancel_flag != null)
           values.put(column.CANCEL_FLAG, Integer.valueOf(bookfile.cancel_flag));
        if (bookfile.downloaded_filesize != null)
           values.put(column.DOWNLOADED_FILE_SIZE, bookfile.downloaded_filesize);
        if (bookfile.downloaded_status != null)
        {
            values.put(column.DOWNLOADED_STATUS, bookfile.downloaded_status);
            LogUtils.log("DBHelperDEBUG", "--- update downloaded_status: " + bookfile.downloaded_status);
        }
        if (!Utility.isBlank(bookfile.image_url))
            values.put(column.IMAGE_URL, bookfile.image_url);
        if (!Utility.isBlank(bookfile.image_path))
            values.put(column.IMAGE_PATH, bookfile.image_path);
        if (!Utility.isBlank(bookfile.created_at))
            values.put(column.CREATED_AT, bookfile.created_at);
        if (!Utility.isBlank(bookfile.updated_at))
            values.put(column.UPDATED_AT, bookfile.updated_at);
        // リセットすることがあるため、nullチェック以下としない
        if (bookfile.enqueued_at != null) {
            // An empty string here clears the queue time, which removes the row from
            // getEnqueuedBookfiles.
            values.put(column.ENQUEUED_AT, bookfile.enqueued_at);
            LogUtils.log("DBHelperDEBUG", "--- update enqueued_at: " + bookfile.enqueued_at);
        }
        // display_flag goes in as the model's string; INTEGER affinity stores numeric text such as
        // "1" as the integer 1.
        if (!Utility.isBlank(bookfile.display_flag))
            values.put(column.DISPLAY_FLAG, bookfile.display_flag);
        // rental has no skip condition, so every call overwrites the stored flag with the object's
        // current value.
        values.put(column.RENTAL, bookfile.rental);
        if (!Utility.isBlank(bookfile.rental_limit_date))
            values.put(column.RENTAL_LIMIT_DATE, bookfile.rental_limit_date);

        // SQLの実行
        long updatedRow = database.update(TABLE.T_BOOKFILE.NAME, values, "_id=? AND mddc_id=?", new String[]{String.valueOf(bookfile._id), bookfile.mddc_id});
        database.close();

        LogUtils.log("DBHelperDEBUG", "number of updated records == " + String.valueOf(updatedRow));

        LogUtils.log("DBHelperDEBUG", "--- leaving updateBookFile");
        return bookfile;
    }



    /**
     * Debug dump of a store Book under the DBHelperDEBUG tag. It only reads fields and writes
     * nothing to the database.
     */
    public static void logBook(Store.Book book) {
        LogUtils.log("DBHelperDEBUG", "=== Book");
        LogUtils.log("DBHelperDEBUG", "[mddc_id]" + book.mddc_id);
        LogUtils.log("DBHelperDEBUG", "[version]" + book.version);
        LogUtils.log("DBHelperDEBUG", "[active]" + book.active);
        LogUtils.log("DBHelperDEBUG", "[permit_start]" + book.permit_start);
        LogUtils.log("DBHelperDEBUG", "[permit_end]" + book.permit_end);
        LogUtils.log("DBHelperDEBUG", "[name]" + book.name);
        LogUtils.log("DBHelperDEBUG", "[explanation]" + book.explanation);
        LogUtils.log("DBHelperDEBUG", "[volume]" + book.volume);
        LogUtils.log("DBHelperDEBUG", "[price]" + book.price);
        LogUtils.log("DBHelperDEBUG", "[dl_limit]" + book.dl_limit);
        LogUtils.log("DBHelperDEBUG", "[file_size]" + book.file_size);
        LogUtils.log("DBHelperDEBUG", "[book_title_id]" + book.book_title_id);
        LogUtils.log("DBHelperDEBUG", "[title_name]" + book.title_name);
        LogUtils.log("DBHelperDEBUG", "[full_name]" + book.full_name);
        LogUtils.log("DBHelperDEBUG", "[author_id]" + book.author_id);
        LogUtils.log("DBHelperDEBUG", "[author_name]" + book.author_name);
        LogUtils.log("DBHelperDEBUG", "[publisher_id]" + book.publisher_id);
        LogUtils.log("DBHelperDEBUG", "[publisher_name]" + book.publisher_name);
        LogUtils.log("DBHelperDEBUG", "[magazine_name]" + book.magazine_name);
        LogUtils.log("DBHelperDEBUG", "[image_path]" + book.image_path);
        LogUtils.log("DBHelperDEBUG", "[image_url]" + book.image_url);
        LogUtils.log("DBHelperDEBUG", "[sample_book_id]" + book.sample_book_id);
        LogUtils.log("DBHelperDEBUG", "[store_book_id]" + book.store_book_id);
        LogUtils.log("DBHelperDEBUG", "--- Book");
    }

    /**
     * Dumps every PurchaseHistory field. insertPurchaseHistory and updatePurchaseHistory call it
     * before writing, so the log shows exactly what was sent.
     */
    public static void logPurchaseHistory(PurchaseHistory ph) {
        LogUtils.log("DBHelperDEBUG", "=== T_PURCHASE_HISTORY");
        LogUtils.log("DBHelperDEBUG", "[a._id] " + ph._id);
        LogUtils.log("DBHelperDEBUG", "[a.user_id]" + ph.user_id);
        LogUtils.log("DBHelperDEBUG", "[a.title]" + ph.title);
        LogUtils.log("DBHelperDEBUG", "[a.coin_count]" + ph.coin_count);
        LogUtils.log("DBHelperDEBUG", "[a.date]" + ph.date);
        LogUtils.log("DBHelperDEBUG", "[a.mddc_id]" + ph.mddc_id);
        LogUtils.log("DBHelperDEBUG", "[a.version]" + ph.version);
        LogUtils.log("DBHelperDEBUG", "[a.image_url]" + ph.image_url);
        LogUtils.log("DBHelperDEBUG", "[a.created_at]" + ph.created_at);
        LogUtils.log("DBHelperDEBUG", "[a.updated_at]" + ph.updated_at);
        LogUtils.log("DBHelperDEBUG", "[a.download_start_time]" + ph.download_start_time);
        LogUtils.log("DBHelperDEBUG", "[a.download_end_time]" + ph.download_end_time);
        LogUtils.log("DBHelperDEBUG", "[a.dl_limit]" + ph.dl_limit);
        LogUtils.log("DBHelperDEBUG", "[a.rental]" + ph.rental);
        LogUtils.log("DBHelperDEBUG", "[a.rental_limit_date]" + ph.rental_limit_date);
        LogUtils.log("DBHelperDEBUG", "[a.permit_end]" + ph.permit_end);
        LogUtils.log("DBHelperDEBUG", "--- T_PURCHASE_HISTORY");
    }

    /**
     * Same field dump as the per-row log in getAllBookfiles, but under a tag the caller supplies.
     * It leaves out enqueued_at and display_flag.
     */
    public static void logBookfile(String name, Bookfile bookfile) {
        LogUtils.log(name, "=== T_BOOKFILE");
        LogUtils.log(name, "[b._id] " + bookfile._id);
        LogUtils.log(name, "[b.file_fullpath] " + bookfile.file_fullpath);
        LogUtils.log(name, "[b.downloadmanager_reference_id] " + bookfile.downloadmanager_reference_id);
        LogUtils.log(name, "[b.cancel_flag] " + bookfile.cancel_flag);
        LogUtils.log(name, "[b.downloaded_filesize] " + bookfile.downloaded_filesize);
        LogUtils.log(name, "[b.downloaded_status] " + bookfile.downloaded_status);
        LogUtils.log(name, "[b.mddc_id] " + bookfile.mddc_id);
        LogUtils.log(name, "[b.user_id] " + bookfile.user_id);
        LogUtils.log(name, "[b.title_name] " + bookfile.title_name);
        LogUtils.log(name, "[b.version] " + bookfile.version);
        LogUtils.log(name, "[b.key] " + bookfile.key);
        LogUtils.log(name, "[b.reading_limit] " + bookfile.reading_limit);
        LogUtils.log(name, "[b.image_url] " + bookfile.image_url);
        LogUtils.log(name, "[b.download_url] " + bookfile.download_url);
        LogUtils.log(name, "[b.created_at] " + bookfile.created_at);
        LogUtils.log(name, "[b.updated_at] " + bookfile.updated_at);
        LogUtils.log(name, "[b.rental] " + String.valueOf(bookfile.rental));
        LogUtils.log(name, "[b.rental_limit_date] " + bookfile.rental_limit_date);
        LogUtils.log(name, "--- T_BOOKFILE");
    }

    /**
     * SQLiteOpenHelper calls this when the stored version is below 14. newVersion is only logged,
     * and migrate decides what to run from oldVersion alone.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        LogUtils.log("DBHelperDEBUG", "=== entering onUpgrade");
        LogUtils.log("DBHelperDEBUG", String.format("oldVer.==%d,  newVer.==%d", oldVersion, newVersion));
        migrate(db, oldVersion);
        LogUtils.log("DBHelperDEBUG", "--- leaving onUpgrade");
    }

    /**
     * Adds the tables that older database versions lack, using the same statements as onCreate.
     * The checks add up rather than exclude each other: from version 12 both blocks run and all
     * four tables are ensured, while from 13 only filelist is created. IF NOT EXISTS leaves any
     * existing table untouched, including its columns.
     */
    private void migrate(SQLiteDatabase db, int oldVersion) {
        if (oldVersion <= 12) {
            final String createPurchaseHistory = " CREATE TABLE IF NOT EXISTS 't_purchase_history' (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, title TEXT, coin_count INTEGER DEFAULT 0, date TEXT, mddc_id TEXT NOT NULL, version TEXT, image_url TEXT, created_at TEXT, updated_at TEXT, download_start_time TEXT, download_end_time TEXT, dl_limit INTEGER DEFAULT 0, rental INTEGER CHECK(rental IN (0, 1)), rental_limit_date TEXT, permit_end TEXT)";
            db.execSQL(createPurchaseHistory);

            final String createBookfile =
                    " CREATE TABLE IF NOT EXISTS 't_bookfile' (_id INTEGER PRIMARY KEY AUTOINCREMENT, mddc_id TEXT NOT NULL, user_id TEXT NOT NULL, version TEXT, key TEXT, reading_limit TEXT, title_name TEXT, author_name TEXT, publisher_name TEXT, magazine_name TEXT, volume INTEGER DEFAULT 0, price INTEGER DEFAULT 0, download_url TEXT, file_size INTEGER DEFAULT 0, file_fullpath TEXT, downloadmanager_reference_id TEXT, cancel_flag TEXT DEFAULT '0', downloaded_file_size INTEGER DEFAULT 0, downloaded_status INTEGER DEFAULT 0, image_url TEXT, image_path TEXT, created_at TEXT, updated_at TEXT, enqueued_at TEXT, display_flag INTEGER DEFAULT 1, rental INTEGER CHECK(rental IN (0, 1)), rental_limit_date TEXT)";
            db.execSQL(createBookfile);

            final String createBookmark = " CREATE TABLE IF NOT EXISTS 't_bookmark' (_id INTEGER PRIMARY KEY AUTOINCREMENT, mddc_id TEXT NOT NULL, page_index INTEGER DEFAULT 0, page_id TEXT, last TEXT DEFAULT '0', created_at TEXT)";
            db.execSQL(createBookmark);
        }

        // Also reached for every version up to 12, so those databases get filelist here after the
        // three tables above.
        if (oldVersion <= 13) {
            final String createFilelist = " CREATE TABLE IF NOT EXISTS 'filelist' (id INTEGER, key TEXT, title TEXT, short_title TEXT, volume INTEGER, date TEXT, expiration_date TEXT, coin_count INTEGER, is_read INTEGER, is_purchased INTEGER, is_downloaded INTEGER, PRIMARY KEY(id, key, volume))";
            db.execSQL(createFilelist);
        }
    }

    /**
     * Opens a new read-write connection on dbPath, separate from the one SQLiteOpenHelper manages;
     * each caller closes it. Without CREATE_IF_NECESSARY the file must already exist, otherwise
     * SQLiteException is thrown, and this call never triggers onCreate or onUpgrade.
     */
    public SQLiteDatabase openDatabase() throws SQLiteException
    {
        return SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Holds the name constants for the three t_ tables that the data methods use. Table names are
     * static, but column names are instance fields, so each method creates a COLUMN object to
     * reach them.
     */
    public static final class TABLE
    {
        /**
         * Column names for t_purchase_history. Each value must match the CREATE TABLE statements
         * in onCreate and migrate, because getColumnIndex returns -1 for an unknown name.
         */
        public static final class T_PURCHASE_HISTORY
        {
            // テーブル名
            public final static String NAME = "t_purchase_history";
            // カラム
            public static final class COLUMN
            {
                public final String _ID                    = "_id";
                public final String USER_ID                = "user_id";
                public final String TITLE                  = "title";
                public final String COIN_COUNT             = "coin_count";
                public final String DATE                   = "date";
                public final String MDDC_ID                = "mddc_id";
                public final String VERSION                = "version";
                public final String IMAGE_URL              = "image_url";
                public final String CREATED_AT             = "created_at";
                public final String UPDATED_AT             = "updated_at";
                public final String DOWNLOAD_START_TIME    = "download_start_time";
                public final String DOWNLOAD_END_TIME      = "download_end_time";
                public final String DL_LIMIT               = "dl_limit";
                public final String RENTAL                 = "rental";
                public final String RENTAL_LIMIT_DATE      = "rental_limit_date";
                public final String PERMIT_END             = "permit_end";
            }
        }

        /**
         * Column names for t_bookfile. The insert and update methods and all three readers use
         * them as ContentValues keys and cursor lookups.
         */
        public static final class T_BOOKFILE
        {
            // テーブル名
            public final static String NAME = "t_bookfile";
            // カラム
            public static final class COLUMN
            {
                public final String _ID                         = "_id";
                public final String MDDC_ID                     = "mddc_id";
                public final String USER_ID                     = "user_id";
                public final String VERSION                     = "version";
                public final String KEY                         = "key";
                public final String READING_LIMIT               = "reading_limit";
                public final String TITLE_NAME                  = "title_name";
                public final String AUTHOR_NAME                 = "author_name";
                public final String PUBLISHER_NAME              = "publisher_name";
                public final String MAGAZINE_NAME               = "magazine_name";
                public final String VOLUME                      = "volume";
                public final String PRICE                       = "price";
                public final String DOWNLOAD_URL                = "download_url";
                public final String FILE_SIZE                   = "file_size";
                public final String FILE_FULLPATH               = "file_fullpath";
                public final String DOWNLOADMANAGER_REFERENCE_ID = "downloadmanager_reference_id";
                /**
                 * The column is TEXT with default '0'. updateBookfile writes an Integer into it,
                 * which TEXT affinity stores as text.
                 */
                public final String CANCEL_FLAG                 = "cancel_flag";
                public final String DOWNLOADED_FILE_SIZE        = "downloaded_file_size";
                public final String DOWNLOADED_STATUS           = "downloaded_status";
                public final String IMAGE_URL                   = "image_url";
                public final String IMAGE_PATH                   = "image_path";
                public final String CREATED_AT                  = "created_at";
                public final String UPDATED_AT                  = "updated_at";
                public final String ENQUEUED_AT                 = "enqueued_at";
                public final String DISPLAY_FLAG                = "display_flag";
                public final String RENTAL                      = "rental";
                public final String RENTAL_LIMIT_DATE           = "rental_limit_date";
            }
        }

        /**
         * Column names for t_bookmark, used by the bookmark methods near the top of the class.
         */
        public static final class T_BOOKMARK
        {
            // テーブル名
            public final static String NAME = "t_bookmark";
            // カラム
            public static final class COLUMN
            {
                public final String _ID         = "_id";
                public final String MDDC_ID     = "mddc_id";
                public final String PAGE_INDEX  = "page_index";
                public final String PAGE_ID     = "page_id";
                /**
                 * Holds '1' or '0', or NULL. hasBookmark and getBookmarks compare against these
                 * texts.
                 */
                public final String LAST        = "last";
                public final String CREATED_AT  = "created_at";
            }
        }
    }

}
