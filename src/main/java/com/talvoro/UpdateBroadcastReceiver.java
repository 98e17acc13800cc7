/*
 * After an app update, restores the backed-up data, schedules the recovery alarm and sets
 * "isShowReviewDialog" to true in the default SharedPreferences. It acts on PACKAGE_REPLACED only
 * when the intent data names this app, and on MY_PACKAGE_REPLACED always.
 */
package com.talvoro;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talvoro.utils.RecoveryManager;
import com.talvoro.utils.Utility;

public class UpdateBroadcastReceiver extends BroadcastReceiver {

	@Override
    @SuppressLint("CommitPrefEdits")
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
		// MY_PACKAGE_REPLACED, the one an app targeting SDK 26 or later receives, names no package: it is this app.
		String packageName = intent.getDataString() != null ? intent.getDataString() : "package:" + context.getPackageName();

        if (action.equals("android.intent.action.PACKAGE_REPLACED") || action.equals("android.intent.action.MY_PACKAGE_REPLACED")) {
            // With no data string, the fallback is built from this app's own package, so the check
            // always passes.
            if (packageName.equals("package:" + context.getPackageName())) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                Utility.restoreBackup(context);
                RecoveryManager.scheduleAlarm(context);
                // commit writes synchronously before onReceive returns.
                pref.edit().putBoolean("isShowReviewDialog", true).commit();
            }
        }
	}

}
