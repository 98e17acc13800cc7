/*
 * Runs one recovery pass each time it is started and stops itself right after. Whether the app's
 * process is in the foreground decides which RecoveryManager method receives the server time
 * manager and the current device time.
 */
package com.talvoro;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talvoro.utils.RecoveryManager;
import com.talvoro.utils.ServerTimeManager;

import java.util.Date;

/**
 * Started by RecoveryManager's hourly alarm: runs the recovery due at the trigger time, judged by
 * server time. With the app in front, the recovery is granted without a notification: the resumed
 * activity gets the local broadcast and shows the recovery dialog.
 */
public class RecoverService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServerTimeManager serverTimeManager = ((MangaBANGApplication) getApplication()).getServerTimeManager();
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in this process's importance; only IMPORTANCE_FOREGROUND takes
        // the first branch.
        ActivityManager.getMyMemoryState(state);
        if (state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            RecoveryManager.getInstance().processNotificationWithServerTime(serverTimeManager, this, new Date());
        } else {
            RecoveryManager.getInstance().processRecoveryWithServerTime(serverTimeManager, this, new Date());
        }
        // Stops only if no newer start has arrived. START_NOT_STICKY keeps the system from
        // restarting the service if it is killed, and the next alarm starts it again.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
