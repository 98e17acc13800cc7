/*
 * Realm-stored favourite serial, with one row per serial because id is the primary key. Each
 * realmGet$/realmSet$ pair implements the proxy interface that Realm uses to reach the field.
 */
package com.talvoro.models;

import io.realm.FavoriteSerialRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * お気に入り連載作品 (Realm)
 */
public class FavoriteSerial extends RealmObject implements FavoriteSerialRealmProxyInterface {

    /**
     * Realm keeps this value unique, so a plain insert of an id that is already stored fails; an
     * existing favourite has to be updated instead.
     */
    @PrimaryKey
    private int id;
    private String key;
    private String title;
    private String thumbnailImagePath;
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

    public String realmGet$title() {
        return title;
    }

    public void realmSet$title(String title) {
        this.title = title;
    }

    public String realmGet$thumbnailImagePath() {
        return thumbnailImagePath;
    }

    public void realmSet$thumbnailImagePath(String thumbnailImagePath) {
        this.thumbnailImagePath = thumbnailImagePath;
    }

    public Date realmGet$createdAt() {
        return createdAt;
    }

    public void realmSet$createdAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
