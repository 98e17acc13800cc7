package com.talvoro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talvoro.utils.RecoveryManager;

import java.util.Date;

/**
 * Started by RecoveryManager's hourly alarm: runs the recovery due at the trigger time, judged by
 * server time.
 */
public class RecoverService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MangaBANGApplication application = (MangaBANGApplication) getApplication();
        RecoveryManager.getInstance().processRecoveryWithServerTime(application.getServerTimeManager(), this, new Date());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
