/*
 * Wraps one serial's id, key, title and header image path, and stores or queries favorites for it
 * in Realm by the numeric id. The caller passes an open Realm to each method and keeps charge of
 * its lifecycle. saveFavorite and removeFavorite each run their own write transaction, so neither
 * can be called inside another transaction.
 */
package com.talvoro.item;

import com.talvoro.models.FavoriteSerial;
import com.talvoro.models.Serial;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;

public class FavoriteSerialItem {

    private String key;
    private String title;
    private String thumbnailPath;
    private int serialId;

    public FavoriteSerialItem() {}

    /**
     * thumbnailPath is taken from the title's header_url.
     */
    public FavoriteSerialItem(Serial.BookTitle bookTitle) {
        serialId = bookTitle.id;
        key = bookTitle.key;
        title = bookTitle.title;
        thumbnailPath = bookTitle.header_url;
    }

    public String getKey() {
        return key;
    }

    /**
     * Collects every stored favorite, not only this serial's, into a new list.
     */
    public ArrayList<FavoriteSerial> loadFavorites(Realm realm) {
        ArrayList<FavoriteSerial> favArr = new ArrayList<>();
        RealmResults<FavoriteSerial> results = realm.where(FavoriteSerial.class).findAll();
        for (FavoriteSerial item : results) {
            favArr.add(item);
        }
        return favArr;
    }

    public boolean isFavorite(Realm realm) {
        return realm.where(FavoriteSerial.class)
                .equalTo("id", serialId)
                .findAll().size() > 0;
    }

    /**
     * Creates a row without checking isFavorite first, so calling it twice stores two rows with
     * the same id.
     */
    public void saveFavorite(Realm realm) {
        realm.beginTransaction();
        FavoriteSerial item = realm.createObject(FavoriteSerial.class);
        item.realmSet$id(serialId);
        item.realmSet$key(key);
        item.realmSet$title(title);
        item.realmSet$thumbnailImagePath(thumbnailPath);
        item.realmSet$createdAt(new Date());
        realm.commitTransaction();
    }

    public void removeFavorite(Realm realm) {
        // Only the first row with this id is deleted, and at least one matching row must exist
        // when the transaction runs.
        final RealmResults<FavoriteSerial> results = realm.where(FavoriteSerial.class).equalTo("id", serialId).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                results.deleteFromRealm(0);
            }
        });
    }
}
