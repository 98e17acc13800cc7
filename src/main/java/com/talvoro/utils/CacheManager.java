/*
 * Caches two server lists in the "MangaBANG_Pref" preferences for the current calendar day only.
 * Each save wraps a list with today's yyyyMMdd number in a small holder and stores it as Gson JSON
 * under its own key. Each load parses the holder and returns the list only if the stamp equals
 * today's number. Otherwise it deletes the key and returns an empty list. The ranking and category
 * halves share the preference file and the date helpers, but neither touches the other's key.
 */
package com.talvoro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.talvoro.MangaBANGApplication;
import com.talvoro.models.Store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CacheManager {
    public static void saveRankingCategories(ArrayList<ArrayList<String>> rankingCategories) {
        // The holder classes are inner (non-static) classes, so an enclosing CacheManager instance
        // is needed to construct one.
        TimestampedRankingCate timestampedRankingCate = (new CacheManager()).new TimestampedRankingCate();
        timestampedRankingCate.rankings = rankingCategories;
        // The stamp is an eight-digit yyyyMMdd number, which stays far below Integer.MAX_VALUE.
        timestampedRankingCate.date = getTodayDateNumber();

        Gson gson = new Gson();
        String jsonRankingCategories = gson.toJson(timestampedRankingCate);
        SharedPreferences pref = MangaBANGApplication.getInstance().getSharedPreferences("MangaBANG_Pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("StoreRankingCategory_Pref", jsonRankingCategories);
        // commit blocks until the preference file is written to disk.
        edit.commit();
    }

    public static void saveCategories(ArrayList<Store.Category> categories) {
        TimestampedCategory timestampedCategory = (new CacheManager()).new TimestampedCategory();
        timestampedCategory.categories = categories;
        timestampedCategory.date = getTodayDateNumber();

        Gson gson = new Gson();
        String jsonCategory = gson.toJson(timestampedCategory);
        SharedPreferences pref = MangaBANGApplication.getInstance().getSharedPreferences("MangaBANG_Pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("json_Category", jsonCategory);
        edit.commit();
    }

    public static ArrayList<ArrayList<String>> loadRankingCategories() {
        Context context = MangaBANGApplication.getInstance();
        // Starts as an empty list, which is what callers get when nothing is stored or the entry
        // is stale.
        ArrayList<ArrayList<String>> rankingCategories = new ArrayList(new ArrayList<String>());
        SharedPreferences pref = context.getSharedPreferences("MangaBANG_Pref", Context.MODE_PRIVATE);
        String jsonRankingCategories = pref.getString("StoreRankingCategory_Pref", "");
        if(!Utility.isBlank(jsonRankingCategories)){
            Gson gson = new Gson();
            TimestampedRankingCate timestampedRankingCate = gson.fromJson(jsonRankingCategories, TimestampedRankingCate.class);
            // The check compares calendar days in the device's default time zone, not elapsed
            // hours, so data saved at 23:59 is already stale at 00:00.
            int todayDate = Integer.valueOf(getTodayDateString());
            if(timestampedRankingCate != null
                    && timestampedRankingCate.date != null
                    && timestampedRankingCate.date == todayDate) {

                rankingCategories = timestampedRankingCate.rankings;
            }
            else{
                // Removing the stale entry means the next load finds no stored string and skips
                // parsing.
                clearRankingCategories();
            }
        }
        return rankingCategories;
    }

    public static ArrayList<Store.Category> loadCategories() {
        Context context = MangaBANGApplication.getInstance();
        ArrayList<Store.Category> categories = new ArrayList<>();
        SharedPreferences pref = context.getSharedPreferences("MangaBANG_Pref", Context.MODE_PRIVATE);
        String jsonCategory = pref.getString("json_Category", "");
        if(jsonCategory != null){
            Gson gson = new Gson();
            TimestampedCategory timestampedCategory = gson.fromJson(jsonCategory, TimestampedCategory.class);
            int todayDate = Integer.valueOf(getTodayDateString());
            if(timestampedCategory != null
                    && timestampedCategory.date != null
                    && timestampedCategory.date == todayDate) {

                categories = timestampedCategory.categories;
            }
            else{
                clearCategories();
            }
        }
        return categories;
    }

    public static void clearRankingCategories(){
        Context context = MangaBANGApplication.getInstance();
        SharedPreferences pref = context.getSharedPreferences("MangaBANG_Pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove("StoreRankingCategory_Pref");
        edit.commit();
    }

    public static void clearCategories(){
        Context context = MangaBANGApplication.getInstance();
        SharedPreferences pref = context.getSharedPreferences("MangaBANG_Pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove("json_Category");
        edit.commit();
    }

    /**
     * A yyyyMMdd string never starts with zero, so converting it to a number keeps all eight
     * digits and equals the stored stamp on the same day.
     */
    static public Integer getTodayDateNumber(){
        return Integer.valueOf(getTodayDateString());
    }

    static public String getTodayDateString(){
        return formatDate(new Date());
    }

    static public String formatDate(Date date){
        // The time zone is the device default; the locale only fixes how the digits are written.
        return new SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(date);
    }

    /**
     * Gson uses the field names as JSON keys. Renaming a field makes existing entries parse with a
     * null date, so they fail the date check and are cleared.
     */
    class TimestampedRankingCate{
        Integer date;
        ArrayList<ArrayList<String>> rankings;
    }

    class TimestampedCategory{
        Integer date;
        ArrayList<Store.Category> categories;
    }
}
