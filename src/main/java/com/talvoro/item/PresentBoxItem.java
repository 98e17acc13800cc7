/*
 * Holds one present-box entry and flattens it into a Parcel field by field. The Parcel constructor
 * reads the fields back in the same order, so adding a field means changing both together.
 */
package com.talvoro.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One present-box item as MenuPresentBoxFragment builds it from models.PresentBox; it travels to
 * MenuBookSelectionFragment as a Parcelable argument.
 */
public class PresentBoxItem implements Parcelable {
    public String title;
    public String note;
    public String type;
    public String hashKey;
    /** The range key that the use-item calls send. */
    public String itemId;
    public Date createdAt;
    /** The "time ago" text the row shows. */
    public String date;
    /** The title key whose books a "book" item lets the user choose from. */
    public String bookListId;
    /** True once the item is used. */
    public boolean hidden;

    /**
     * Leaves every field null or false for the caller to set.
     */
    public PresentBoxItem() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.note);
        dest.writeString(this.type);
        dest.writeString(this.hashKey);
        dest.writeString(this.itemId);
        // writeLong cannot carry null, so a missing createdAt is written as -1.
        dest.writeLong(this.createdAt == null ? -1 : this.createdAt.getTime());
        dest.writeString(this.date);
        dest.writeString(this.bookListId);
        // hidden is sent as 1 or 0 and read back as true only for 1.
        dest.writeInt(this.hidden ? 1 : 0);
    }

    public static final Creator<PresentBoxItem> CREATOR = new Creator<PresentBoxItem>() {
        @Override
        public PresentBoxItem createFromParcel(Parcel source) {
            return new PresentBoxItem(source);
        }

        @Override
        public PresentBoxItem[] newArray(int size) {
            return new PresentBoxItem[size];
        }
    };

    private PresentBoxItem(Parcel in) {
        this.title = in.readString();
        this.note = in.readString();
        this.type = in.readString();
        this.hashKey = in.readString();
        this.itemId = in.readString();
        long time = in.readLong();
        // Reverses the -1 marker, turning it back into a null createdAt.
        this.createdAt = time == -1 ? null : new Date(time);
        this.date = in.readString();
        this.bookListId = in.readString();
        this.hidden = in.readInt() == 1;
    }
}
