/*
 * Checks that FavoriteSerialItem keeps favourites in the default Realm: items built from
 * Serial.BookTitle values are saved, queried, listed and removed. The state is then read again
 * through a fresh Realm instance after the first is closed. setUp installs the default
 * configuration before each test, so every Realm.getDefaultInstance call opens the same database.
 */
package com.talvoro.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talvoro.models.FavoriteSerial;
import com.talvoro.models.Serial;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoriteSerialItemTest {

    @Before
    public void setUp() {
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(RuntimeEnvironment.getApplication()).build());
    }

    /**
     * Every field of the BookTitle is derived from the key, so the assertions can predict each
     * stored value from the key alone. BookTitle is an inner class, so a Serial instance is needed
     * to create it.
     */
    private static FavoriteSerialItem item(int id, String key) {
        Serial.BookTitle bookTitle = new Serial().new BookTitle();
        bookTitle.id = id;
        bookTitle.key = key;
        bookTitle.title = "title " + key;
        bookTitle.header_url = "https://static.comicapp.example/" + key + ".png";
        return new FavoriteSerialItem(bookTitle);
    }

    @Test
    public void favouriteIsSavedListedRemovedAndKeptAcrossReopen() {
        FavoriteSerialItem first = item(12, "abc");
        FavoriteSerialItem second = item(34, "def");
        Realm realm = Realm.getDefaultInstance();
        assertFalse(first.isFavorite(realm));
        first.saveFavorite(realm);
        second.saveFavorite(realm);
        assertTrue(first.isFavorite(realm));

        // loadFavorites returns every saved favourite, not only this item's, so two saves give a
        // size of 2, and index 0 is expected to be the first one saved.
        ArrayList<FavoriteSerial> favorites = first.loadFavorites(realm);
        assertEquals(2, favorites.size());
        FavoriteSerial saved = favorites.get(0);
        assertEquals(12, saved.realmGet$id());
        assertEquals("abc", saved.realmGet$key());
        assertEquals("title abc", saved.realmGet$title());
        // The BookTitle's header_url is expected back as the favourite's thumbnailImagePath.
        assertEquals("https://static.comicapp.example/abc.png", saved.realmGet$thumbnailImagePath());
        assertNotNull(saved.realmGet$createdAt());

        first.removeFavorite(realm);
        assertFalse(first.isFavorite(realm));
        assertTrue(second.isFavorite(realm));
        realm.close();

        // Reopening after close shows that the removal and the remaining favourite were committed,
        // not just visible in the closed instance.
        realm = Realm.getDefaultInstance();
        assertFalse(first.isFavorite(realm));
        assertTrue(second.isFavorite(realm));
        favorites = second.loadFavorites(realm);
        assertEquals(1, favorites.size());
        assertEquals("def", favorites.get(0).realmGet$key());
        realm.close();
    }
}
