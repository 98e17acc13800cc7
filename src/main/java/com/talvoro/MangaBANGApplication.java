package com.talvoro;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.talvoro.utils.RecoveryManager;
import com.talvoro.utils.RecoverySchedule;
import com.talvoro.utils.ServerTimeManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import okhttp3.OkHttpClient;

/**
 * The app's Application class: the analytics tracker, the server time, the HTTP client and
 * Realm's default configuration, one of each for the process.
 */
public class MangaBANGApplication extends Application {

    private static MangaBANGApplication instance;

    private Tracker tracker;
    private ServerTimeManager serverTimeManager;
    private OkHttpClient okHttpClient;

    public static MangaBANGApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(this).build());
        // A recovery time restored from a backup becomes the last recovery time; the hourly
        // recovery alarm is set from the first start on (each call replaces the last).
        RecoverySchedule.checkPendingRecovery(this);
        RecoveryManager.scheduleAlarm(this);
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public synchronized ServerTimeManager getServerTimeManager() {
        if (serverTimeManager == null) {
            serverTimeManager = new ServerTimeManager(this);
        }
        return serverTimeManager;
    }

    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }
}
