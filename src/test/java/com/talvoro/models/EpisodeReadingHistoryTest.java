/*
 * Reproduces the reading-history write against the default Realm and checks that repeated visits
 * to one episode add separate rows instead of replacing one. Each save opens its own Realm,
 * commits and closes it, so the later query on a new instance shows the rows outlived the instance
 * that wrote them.
 */
package com.talvoro.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpisodeReadingHistoryTest {

    /** The steps of SerialViewerActivity.saveReadingHistory. */
    private static void saveReadingHistory(int id, int episodeNumber, String key) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            // createObject adds a new row on every call, with no lookup of an existing one, so two
            // saves for id 7 give two rows.
            EpisodeReadingHistory history = realm.createObject(EpisodeReadingHistory.class);
            history.realmSet$id(id);
            history.realmSet$episodeNumber(episodeNumber);
            history.realmSet$key(key);
            history.realmSet$shortTitle("第" + episodeNumber + "話");
            history.realmSet$title("title " + episodeNumber);
            history.realmSet$createdAt(new Date());
            realm.commitTransaction();
        } finally {
            // Closing in finally keeps each call's getDefaultInstance matched by exactly one
            // close.
            realm.close();
        }
    }

    @Test
    public void eachVisitAddsARowThatOutlivesItsRealm() {
        // The configuration is set inside the test rather than in a @Before, so it must come
        // before the first getDefaultInstance in saveReadingHistory.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(RuntimeEnvironment.getApplication()).build());
        saveReadingHistory(7, 3, "abc");
        saveReadingHistory(7, 3, "abc");
        saveReadingHistory(8, 4, "abc");

        Realm realm = Realm.getDefaultInstance();
        // Filtering by id leaves out the row for id 8. Index 1 is the second visit, whose fields
        // match the first.
        RealmResults<EpisodeReadingHistory> rows = realm.where(EpisodeReadingHistory.class).equalTo("id", 7).findAll();
        assertEquals(2, rows.size());
        EpisodeReadingHistory history = rows.get(1);
        assertEquals("abc", history.realmGet$key());
        assertEquals(3, history.realmGet$episodeNumber());
        assertEquals("第3話", history.realmGet$shortTitle());
        assertEquals("title 3", history.realmGet$title());
        assertNotNull(history.realmGet$createdAt());
        assertEquals(1, realm.where(EpisodeReadingHistory.class).equalTo("id", 8).findAll().size());
        realm.close();
    }
}
