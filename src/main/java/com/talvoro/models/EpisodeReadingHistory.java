/*
 * Realm-stored record of an episode the user has opened. Each realmGet$/realmSet$ pair implements
 * the proxy interface through which Realm reads and writes that field.
 * Serial.Episode.readingHistoryExists queries this table by id against the episode's own id, so id
 * must hold the episode id.
 */
package com.talvoro.models;

import io.realm.EpisodeReadingHistoryRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.Index;

import java.util.Date;

/**
 * 連載エピソードの閲覧履歴 (Realm)
 */
public class EpisodeReadingHistory extends RealmObject implements EpisodeReadingHistoryRealmProxyInterface {

    /**
     * The id is indexed but is not a primary key, so several rows may share one id.
     * readingHistoryExists only asks whether at least one such row exists.
     */
    @Index
    private int id;
    @Index
    private String key;
    private int episodeNumber;
    private String shortTitle;
    private String title;
    /**
     * createdAt is indexed as well, so lookups and sorting by time can use the index.
     */
    @Index
    private Date createdAt;

    public int realmGet$id() {
        return id;
    }

    public void realmSet$id(int id) {
        this.id = id;
    }

    public String realmGet$key() {
        return key;
    }

    public void realmSet$key(String key) {
        this.key = key;
    }

    public int realmGet$episodeNumber() {
        return episodeNumber;
    }

    public void realmSet$episodeNumber(int episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public String realmGet$shortTitle() {
        return shortTitle;
    }

    public void realmSet$shortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public String realmGet$title() {
        return title;
    }

    public void realmSet$title(String title) {
        this.title = title;
    }

    public Date realmGet$createdAt() {
        return createdAt;
    }

    public void realmSet$createdAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
