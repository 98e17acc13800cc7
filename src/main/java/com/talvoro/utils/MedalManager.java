/*
 * Keeps free and sp medal counts in the default shared preferences. Reads default to 0 and writes
 * use apply. grantFreeMedals sets the free count and then sends a local broadcast so in-app
 * receivers can react.
 */
package com.talvoro.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

public class MedalManager {
    public static void grantFreeMedals(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Overwrites rather than adds, so granting twice still leaves 4.
        editor.putInt("freeMedalCount", 4);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // broadcast receivers already read the new count.
        editor.apply();
        Intent intent = new Intent("com.talvoro.receiver.GiftMedalReceiver.FREE_MEDAL_GIVEN_ACTION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static int getFreeMedalCount(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt("freeMedalCount", 0);
    }

    public static int getSpMedalCount(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt("spMedalCount", 0);
    }

    public static void setFreeMedalCount(Context context, int count) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt("freeMedalCount", count).apply();
    }

    public static void setSpMedalCount(Context context, int count) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt("spMedalCount", count).apply();
    }
}
