/*
 * Tests that cached store lists last only for the day they were saved. Each test saves a list
 * through CacheManager and reads the same data back. It then overwrites the same preference key
 * with a hand-built JSON entry dated yesterday, and expects an empty list and the key removed. The
 * helper dates the entry with the manager's own formatDate, so it depends on the key, field name
 * and date format that the manager stores under.
 */
package com.talvoro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.talvoro.MangaBANGApplication;
import com.talvoro.models.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store's daily cache: what was saved today is read back, an older entry is dropped. */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    /**
     * This is the preferences file the cache manager writes, so a test can plant an entry there
     * and check that the key is gone.
     */
    private final SharedPreferences pref = MangaBANGApplication.getInstance()
            .getSharedPreferences("MangaBANG_Pref", Context.MODE_PRIVATE);

    @Test
    public void rankingCategoriesLastForTheDay() {
        ArrayList<ArrayList<String>> rankings = new ArrayList<>();
        rankings.add(new ArrayList<>(Arrays.asList("all", "総合")));
        CacheManager.saveRankingCategories(rankings);
        assertEquals(rankings, CacheManager.loadRankingCategories());

        // This overwrites today's entry; the next load must notice the older date, return nothing
        // and delete the key.
        saveDatedYesterday("StoreRankingCategory_Pref", "rankings", rankings);
        assertTrue(CacheManager.loadRankingCategories().isEmpty());
        assertFalse(pref.contains("StoreRankingCategory_Pref"));
    }

    @Test
    public void categoriesLastForTheDay() {
        // Category is an inner class, so it needs an enclosing Store instance.
        Store.Category category = new Store().new Category();
        category.code = "shonen";
        category.name = "少年マンガ";
        CacheManager.saveCategories(new ArrayList<>(Arrays.asList(category)));
        assertEquals("shonen", CacheManager.loadCategories().get(0).code);

        saveDatedYesterday("json_Category", "categories", Arrays.asList(category));
        assertTrue(CacheManager.loadCategories().isEmpty());
        assertFalse(pref.contains("json_Category"));
    }

    private void saveDatedYesterday(String key, String field, Object value) {
        Map<String, Object> cache = new HashMap<>();
        // 86400000 ms is one day back. The formatted date is parsed to an Integer so that Gson
        // writes it as a JSON number.
        cache.put("date", Integer.valueOf(CacheManager.formatDate(new Date(System.currentTimeMillis() - 86400000L))));
        cache.put(field, value);
        // commit writes synchronously, so the load that follows sees the planted entry.
        pref.edit().putString(key, new Gson().toJson(cache)).commit();
    }
}
