/*
 * Carries one serial episode between screens as a Parcelable and keeps, per episode id, the page
 * the viewer should reopen at, stored in the default shared preferences. getPagePath builds each
 * page's download path. prepare and getLastPage write and read the stored page that
 * SerialViewerDataStore uses. The next episode travels inside the same parcel.
 */
package com.talvoro.item;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Serial episode passed to the viewer as a Parcelable, built by Serial.BookTitle.Episode.toParcelable.
 * Dates are strings in yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ. Field order in writeToParcel and the Parcel
 * constructor must match exactly.
 */
public class EpisodeItem implements Parcelable {
    public int id;
    public String key;
    public String title;
    public String shortTitle;
    public int episodeNumber;
    public int price;
    public int pageCount;
    public String openDate;
    public String freeStartAt;
    public String freeEndAt;
    public String storeUrl;
    public boolean hasBanner;
    public String bannerImageUrl;
    public String bannerLinkUrl;
    public boolean available;
    /**
     * May be null; it is written nested in the parcel, so a chain of episodes is written whole.
     */
    public EpisodeItem nextEpisode;

    public EpisodeItem() {
    }

    /**
     * @param page is 1-origin
     */
    public String getPagePath(int page) {
        // Locale.US keeps the digits ASCII. The episode number is padded to four digits and the
        // page to three, so episode 7, page 12 gives episode/0007/page_012.dat.
        return String.format(Locale.US, "https://cf-arc3.comicreader.example/%s/episode/%04d/page_%03d.dat", key, episodeNumber, page);
    }

    private String getLastPageKey() {
        // One preferences entry per episode id, so episodes with the same id share a saved page.
        return "EPISODE_LAST_PAGE_NUMBER_" + this.id;
    }

    /**
     * Sets the page (1-origin) the viewer opens this episode at.
     */
    public void prepare(Context context, int page) {
        // commit writes synchronously, so the page is stored before the method returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(getLastPageKey(), page).commit();
    }

    public int getLastPage(Context context) {
        // An episode that was never saved opens at page 1, which is index 0 in the viewer.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(getLastPageKey(), 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.key);
        dest.writeString(this.title);
        dest.writeString(this.shortTitle);
        dest.writeInt(this.episodeNumber);
        dest.writeInt(this.price);
        dest.writeInt(this.pageCount);
        dest.writeString(this.openDate);
        dest.writeString(this.freeStartAt);
        dest.writeString(this.freeEndAt);
        dest.writeString(this.storeUrl);
        // Booleans go through the parcel as 1 or 0 and are read back by comparing with 1.
        dest.writeInt(this.hasBanner ? 1 : 0);
        dest.writeString(this.bannerImageUrl);
        dest.writeString(this.bannerLinkUrl);
        dest.writeInt(this.available ? 1 : 0);
        dest.writeParcelable(this.nextEpisode, flags);
    }

    public static final Creator<EpisodeItem> CREATOR = new Creator<EpisodeItem>() {
        @Override
        public EpisodeItem createFromParcel(Parcel source) {
            return new EpisodeItem(source);
        }

        @Override
        public EpisodeItem[] newArray(int size) {
            return new EpisodeItem[size];
        }
    };

    private EpisodeItem(Parcel in) {
        this.id = in.readInt();
        this.key = in.readString();
        this.title = in.readString();
        this.shortTitle = in.readString();
        this.episodeNumber = in.readInt();
        this.price = in.readInt();
        this.pageCount = in.readInt();
        this.openDate = in.readString();
        this.freeStartAt = in.readString();
        this.freeEndAt = in.readString();
        this.storeUrl = in.readString();
        this.hasBanner = in.readInt() == 1;
        this.bannerImageUrl = in.readString();
        this.bannerLinkUrl = in.readString();
        this.available = in.readInt() == 1;
        // The class loader lets the nested episode, or null, be rebuilt.
        this.nextEpisode = in.readParcelable(EpisodeItem.class.getClassLoader());
    }
}
