/*
 * Merges a stored favorite with its latest episode into one object: the favorite's id, key, title,
 * thumbnail path and creation time, plus the episode's fields copied into the inherited
 * LastEpisode fields. updateStatus then classifies the episode against a given time using the
 * status codes described above the field.
 */
package com.talvoro.item;

import com.talvoro.models.FavoriteSerial;
import com.talvoro.models.LastEpisode;

import java.util.Date;

public class FavoriteSerialMixedLastEpisode extends LastEpisode {

    // from FavoriteSerial
    public String key;
    public String title;
    public Date createdAt;
    public String thumbnailPath;

    // 0: still open, 1: closed or free period over, 2: not for Android
    public int status;

    /**
     * Status 0 needs closes_at after the given time and either no free_to or a free_to also after
     * it; anything else is 1, e.g. closing later with free_to already past gives 1. A for_android
     * of 0 overrides both cases with 2.
     */
    public void updateStatus(Date appointment) {
        if (this.closes_at.compareTo(appointment) > 0 && this.free_to == null) {
            status = 0;
        }
        else if (this.closes_at.compareTo(appointment) > 0 && this.free_to.compareTo(appointment) > 0) {
            status = 0;
        }
        else {
            status = 1;
        }

        if (this.for_android == 0) {
            status = 2;
        }
    }

    public FavoriteSerialMixedLastEpisode(FavoriteSerial favorite, LastEpisode lastEpisode) {
        // serial_id comes from the favorite's id, while the inherited id comes from the episode.
        this.serial_id = favorite.realmGet$id();
        this.key = favorite.realmGet$key();
        this.title = favorite.realmGet$title();
        this.thumbnailPath = favorite.realmGet$thumbnailImagePath();
        this.createdAt = favorite.realmGet$createdAt();

        this.short_title = lastEpisode.short_title;
        this.episode_id = lastEpisode.episode_id;
        this.episode_title = lastEpisode.episode_title;
        this.for_ios = lastEpisode.for_ios;
        this.for_android = lastEpisode.for_android;
        this.free_from = lastEpisode.free_from;
        this.free_to = lastEpisode.free_to;
        this.opens_at = lastEpisode.opens_at;
        this.closes_at = lastEpisode.closes_at;
        this.id = lastEpisode.id;
    }
}
