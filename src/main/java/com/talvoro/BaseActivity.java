/*
 * Base activity that keeps two local broadcast receivers, screen and event analytics, a review
 * prompt and recovery dialog hooks shared across screens. onCreate builds both receivers once.
 * onResume loads the timer, checks recovery and registers the receivers, and onPause unregisters
 * them, so they only get broadcasts while this screen is in the foreground. The review prompt
 * keeps its state in default SharedPreferences under "isShowReviewDialog" and "reviewDialog".
 */
package com.talvoro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.talvoro.receiver.ScheduledRecoveryReceiver;
import com.talvoro.receiver.SerialComingSoonEpisodeReceiver;
import com.talvoro.utils.RecoveryManager;
import com.talvoro.utils.RecoverySchedule;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

public class BaseActivity extends RxAppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MangaBANGApplication) getApplication()).getTracker();

        scheduledRecoveryReceiver = new ScheduledRecoveryReceiver();
        // The receiver gets this activity before onResume first registers it.
        scheduledRecoveryReceiver.setActivity(this);

        serialComingSoonEpisodeReceiver = new SerialComingSoonEpisodeReceiver();
    }

    @Override
    protected void onPause() {
        // Unregistering here mirrors the registration in onResume, so a paused activity gets
        // neither broadcast.
        if (scheduledRecoveryReceiver != null) {
            LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(scheduledRecoveryReceiver);
        }
        if (serialComingSoonEpisodeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serialComingSoonEpisodeReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        {
            TimerManager timerManager = TimerManager.getInstance();
            timerManager.loadRemainingTime(this);
        }
        {
            RecoveryManager recoveryManager = RecoveryManager.getInstance();
            recoveryManager.checkRecovery(this);
        }

        if (scheduledRecoveryReceiver != null) {
            // Only local broadcasts inside this app with exactly these action strings reach the
            // receivers.
            LocalBroadcastManager.getInstance(BaseActivity.this)
                    .registerReceiver(scheduledRecoveryReceiver, new IntentFilter("com.talvoro.receiver.ScheduledRecoveryReceiver.SCHEDULED_RECOVERY_ACTION"));
        }
        if (serialComingSoonEpisodeReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(serialComingSoonEpisodeReceiver, new IntentFilter("com.talvoro.receiver.SerialComingSoonEpisodeReceiver.COMING_SOON_ACTION"));
        }
    }


    public void trackScreen(String name) {
        Tracker t = ((MangaBANGApplication) getApplication()).getTracker();
        t.a(name);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Passes a null label, which the full overload treats as absent.
     */
    public void trackEvent(String category, String action) {
        trackEvent(category, action, null);
    }

    public void trackEvent(String category, String action, String label) {
        // -1 means no value, because the full overload only sets values above -1.
        trackEvent(category, action, label, -1);
    }

    /**
     * For example, trackEvent("RatingDialog", "Shown") reaches here with label null and value -1,
     * so it sends only category and action; a value of 0 would be sent.
     */
    public void trackEvent(String category, String action, String label, long value) {
        Tracker t = ((MangaBANGApplication) getApplication()).getTracker();

        HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder()
                .a(category)
                .b(action);
        if (label != null) {
            eb.c(label);
        }
        if (value > -1) {
            eb.setValue(value);
        }

        t.send(eb.build());
    }

    /**
     * レビューダイアログを表示（表示条件を満たしていれば）
     * @return true:表示した false:表示条件を満たしていないため、表示しなかった
     */
    protected boolean showReviewDialogIfNeeded() {

        // 設定から現在の設定を読み出す
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default true lets the prompt appear on the very first check.
        boolean isShowReviewDialog = preferences.getBoolean("isShowReviewDialog", true);

        // Times are in seconds, and 48 * 60 * 60 is 172800. A missing timestamp reads as 0, so the
        // first check passes. If it was last shown at 1000 and the time is now 172801, the gap is
        // 171801 and nothing shows; the gap must be more than 172800.
        if (isShowReviewDialog &&
                (System.currentTimeMillis()/1000) - preferences.getLong("reviewDialog", 0) > 48 * 60 * 60) {

            final SharedPreferences.Editor editor = preferences.edit();
            // The time is saved before the dialog appears, so dismissing it in any way still
            // starts the next 48-hour wait.
            editor.putLong("reviewDialog", System.currentTimeMillis()/1000);
            editor.apply();

            // レビュー促進ダイアログを表示
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("レビューのお願い");
            builder.setMessage("いつもご利用ありがとうございます！無料のマンガをお楽しみいただけましたか？\nもっとたくさんの面白いマンガを配信させていただくため、ぜひレビューでの応援をお願いします！");
            builder.setPositiveButton("応援する", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    trackEvent("RatingDialog", "Rate");
                    // The market scheme opens this app's store page, built from its own package
                    // name.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
            builder.setNeutralButton("後で", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    trackEvent("RatingDialog", "Remind me");
                    // The flag stays true here, so the prompt can come back after another 48
                    // hours.
                    closeActivity();
                }
            });
            builder.setNegativeButton("レビューしない", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    trackEvent("RatingDialog", "No, thanks");
                    // commit writes at once, and with the flag false the check at the top fails on
                    // every later call.
                    editor.putBoolean("isShowReviewDialog", false).commit();
                    closeActivity();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

            trackEvent("RatingDialog", "Shown");

            return true;
        }

        return false;
    }


    protected void closeActivity() {
        finish();
        // Must come right after finish to replace the default exit animation with these fades.
        overridePendingTransition(R.anim.mbopen_fade_in, R.anim.mbclose_fade_out);
    }


    /////////////////////////////////////
    //
    // 自動復旧スケジュール関連
    //
    /////////////////////////////////////

    protected void clearRecoveryDialogListener() {
        RecoveryManager recoveryManager = RecoveryManager.getInstance();
        // Passing null removes the listener held by the RecoveryManager singleton.
        recoveryManager.setDialogListener(null);
    }

    protected void setRecoveryDialogListener(RecoverySchedule.RecoveryDialogListener listener) {
        RecoveryManager recoveryManager = RecoveryManager.getInstance();
        // The singleton keeps this listener after the activity goes away until it is cleared.
        recoveryManager.setDialogListener(listener);
    }

    /**
     * Built in onCreate, registered in onResume and unregistered in onPause.
     */
    protected ScheduledRecoveryReceiver scheduledRecoveryReceiver;

    protected SerialComingSoonEpisodeReceiver serialComingSoonEpisodeReceiver;


}
