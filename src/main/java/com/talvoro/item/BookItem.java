/*
 * Describes one volume of a title and carries it between components as a Parcelable. Per-volume
 * state lives in three places: default shared preferences (last page read, plus one app-wide
 * currently-reading key), a local SQLite table read through DBHelper, and remote paths built from
 * titleKey and volumeNumber. The order in writeToParcel must match the private Parcel constructor
 * field by field. Status flags come from the database through refreshStatus, which opens the
 * database, reads it via loadStatus and closes it in one call.
 */
package com.talvoro.item;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.talvoro.utils.DBHelper;

import java.util.Locale;

public class BookItem implements Parcelable{
    public int bookId;
    public String titleKey;
    public String title;
    public String author;
    public String note;
    public int volumeNumber;
    public String date;
    public String description;
    public int price;
    public boolean isFavorite;
    public boolean read;
    public boolean purchased;
    public boolean downloaded;
    public boolean locked;
    public boolean completed;
    public int pageCount;
    /**
     * hidden and selected are not written to the parcel, so a copy rebuilt from a parcel has both
     * false.
     */
    public boolean hidden;
    public boolean selected;
    public String extra;
    public boolean rankingEnabled;
    public boolean adFree;

    public BookItem() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is a contract with BookItem(Parcel): booleans go as 1 or 0 ints, and
        // any field added or reordered must change both sides together.
        dest.writeInt(this.bookId);
        dest.writeString(this.titleKey);
        dest.writeString(this.title);
        dest.writeString(this.author);
        dest.writeString(this.note);
        dest.writeInt(this.volumeNumber);
        dest.writeString(this.date);
        dest.writeString(this.description);
        dest.writeInt(this.price);
        dest.writeInt(this.isFavorite ? 1 : 0);
        dest.writeInt(this.read ? 1 : 0);
        dest.writeInt(this.purchased ? 1 : 0);
        dest.writeInt(this.downloaded ? 1 : 0);
        dest.writeInt(this.locked ? 1 : 0);
        dest.writeInt(this.completed ? 1 : 0);
        dest.writeInt(this.pageCount);
        dest.writeString(this.extra);
        dest.writeInt(this.rankingEnabled ? 1 : 0);
        dest.writeInt(this.adFree ? 1 : 0);
    }

    /**
     * Required by Parcelable; createFromParcel reaches the private constructor through createBook.
     */
    public static final Creator<BookItem> CREATOR = new Creator<BookItem>() {
        @Override
        public BookItem createFromParcel(Parcel source) {
            return createBook(source);
        }

        @Override
        public BookItem[] newArray(int size) {
            return newBookArray(size);
        }

        public BookItem createBook(Parcel in) {
            return new BookItem(in);
        }

        public BookItem[] newBookArray(int size) {
            return new BookItem[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote; any int other than 1 comes back as false.
     */
    private BookItem(Parcel in) {
        this.bookId = in.readInt();
        this.titleKey = in.readString();
        this.title = in.readString();
        this.author = in.readString();
        this.note = in.readString();
        this.volumeNumber = in.readInt();
        this.date = in.readString();
        this.description = in.readString();
        this.price = in.readInt();
        this.isFavorite = in.readInt() == 1;
        this.read = in.readInt() == 1;
        this.purchased = in.readInt() == 1;
        this.downloaded = in.readInt() == 1;
        this.locked = in.readInt() == 1;
        this.completed = in.readInt() == 1;
        this.pageCount = in.readInt();
        this.extra = in.readString();
        this.rankingEnabled = in.readInt() == 1;
        this.adFree = in.readInt() == 1;
    }

    /**
     * Key is per title and volume, e.g. titleKey "abc" with volume 3 gives
     * "LAST_PAGE_NUMBER_abc:3", so volumes of one title keep separate pages.
     */
    private String getLastPageKey() {
        return "LAST_PAGE_NUMBER_" + this.titleKey + ":" + this.volumeNumber;
    }

    public void saveLastPage(Context context, int page) {
        // commit() writes synchronously and blocks until stored, unlike the apply() calls further
        // down.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(getLastPageKey(), page).commit();
    }

    public int getLastPage(Context context) {
        // Returns 1 when no page has been saved for this volume.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(getLastPageKey(), 1);
    }

    public String getCoverUrl() {
        // Pads to at least two digits: 7 becomes "07", while 12 and 123 stay as they are.
        String volume = volumeNumber < 10 ? "0" + volumeNumber : volumeNumber + "";
        return "https://assets.comicreader.example/titles/:key/cover75/book_:num.png".replace(":key", titleKey).replace(":num", volume);
    }

    public void loadStatus(SQLiteDatabase db) {
        // Matches rows by both the numeric id and the title key.
        Cursor cursor = db.rawQuery("SELECT * FROM filelist where id=" + this.bookId + " and key=?", new String[]{String.valueOf(this.titleKey)});
        // With several matching rows the last one wins; with none, read, purchased and downloaded
        // keep their previous values.
        while (cursor.moveToNext()) {
            this.read = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;
            this.purchased = cursor.getInt(cursor.getColumnIndex("is_purchased")) == 1;

            this.downloaded = cursor.getInt(cursor.getColumnIndex("is_downloaded")) == 1;
        }
        cursor.close();
    }

    /**
     * A fresh helper and database are opened on each call, and the database is closed in finally
     * even if loadStatus throws.
     */
    public void refreshStatus(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            this.loadStatus(db);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public boolean isCurrentlyReading(Context context) {
        // getReadingUri never returns null, so this is false when no book is stored.
        return getReadingUri().equals(getCurrentlyReadingKey(context));
    }

    public void setCurrentlyReading(Context context, boolean isCurrentlyReading) {
        if (isCurrentlyReading) {
            // Only one book can be current at a time; storing this one replaces any other.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("BOOK_READING_KEY", getReadingUri()).apply();
        }
        else {
            clearCurrentlyReading(context);
        }
    }

    public String getPageUrl(int page) {
        // Volume is zero-padded to four digits and page to three: volume 3 with page 7 yields 0003
        // and page_007.
        String template = "https://cf-arc3.comicreader.example/%s/book/%04d/page_%03d.dat";
        return String.format(Locale.US, template, this.titleKey, this.volumeNumber, page);
    }

    /**
     * This string is also the value saved under BOOK_READING_KEY, so it identifies the current
     * book by title key and bookId.
     */
    public String getReadingUri() {
        String template = "comicreader://freetime.comicreader.example/book_titles/%s/books/%d";
        return String.format(Locale.US, template, this.titleKey, this.bookId);
    }

    public static boolean hasCurrentlyReading(Context context) {
        return getCurrentlyReadingKey(context) != null;
    }

    public static String getCurrentlyReadingKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("BOOK_READING_KEY", null);
    }

    public static void clearCurrentlyReading(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("BOOK_READING_KEY").apply();
    }
}
