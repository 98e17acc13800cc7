package com.talvoro;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * アプリケーション（共有のインスタンスとトラッカー）
 */
public class MangaBANGApplication extends Application {

    private static MangaBANGApplication instance;

    private Tracker tracker;

    public static MangaBANGApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
