package com.talvoro.item;

import com.talvoro.models.FavoriteSerial;
import com.talvoro.models.Serial;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;

/**
 * Favorite candidate built from a Serial.BookTitle, with header_url kept as the thumbnail path.
 */
public class FavoriteSerialItem {

    private String key;
    private String title;
    private String thumbnailPath;
    private int serialId;

    public FavoriteSerialItem() {}

    public FavoriteSerialItem(Serial.BookTitle bookTitle) {
        serialId = bookTitle.id;
        key = bookTitle.key;
        title = bookTitle.title;
        thumbnailPath = bookTitle.header_url;
    }

    public String getKey() {
        return key;
    }

    public ArrayList<FavoriteSerial> loadFavorites(Realm realm) {
        // Copies the results into a plain ArrayList before returning.
        ArrayList<FavoriteSerial> favArr = new ArrayList<>();
        RealmResults<FavoriteSerial> results = realm.where(FavoriteSerial.class).a();
        for (FavoriteSerial item : results) {
            favArr.add(item);
        }
        return favArr;
    }

    public boolean isFavorite(Realm realm) {
        // Matches by serialId only; key and title play no part.
        return realm.where(FavoriteSerial.class)
                .a("id", serialId)
                .a().size() > 0;
    }

    public void saveFavorite(Realm realm) {
        // Adds a new record on every call. Nothing here checks for an existing record with the
        // same id.
        realm.c();
        FavoriteSerial item = realm.createObject(FavoriteSerial.class);
        item.realmSet$id(serialId);
        item.realmSet$key(key);
        item.realmSet$title(title);
        item.realmSet$thumbnailImagePath(thumbnailPath);
        item.realmSet$createdAt(new Date());
        realm.d();
    }

    public void removeFavorite(Realm realm) {
        // The query runs before the transaction and is captured for use inside it.
        final RealmResults<FavoriteSerial> results = realm.where(FavoriteSerial.class).a("id", serialId).a();
        realm.a(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                results.b(0);
            }
        });
    }
}
