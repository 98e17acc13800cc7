package com.talvoro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 毎時の回復アラームで起動されるサービス（RecoveryManager.scheduleAlarm）
 */
public class RecoverService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
