/*
 * On each broadcast, asks the RecoveryManager singleton to check recovery for the activity last
 * passed to setActivity, which stays null until that call is made.
 */
package com.talvoro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvoro.BaseActivity;
import com.talvoro.utils.RecoveryManager;

public class ScheduledRecoveryReceiver extends BroadcastReceiver {

    private BaseActivity activity;

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RecoveryManager.getInstance().checkRecovery(activity);
    }
}
