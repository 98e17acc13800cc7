/*
 * Defines a daily recovery slot at a fixed hour and the stored state around it. That state is a
 * shared last recovery time, a per-schedule pending-dialog flag in the default SharedPreferences,
 * and one static dialog shared by all schedules. getNextTime and getPreviousTime place the slot
 * relative to a given time, and isDueSince compares the previous slot with the saved last recovery
 * time. markRecovered grants the subclass reward, sets the flag, saves the time and sends a local
 * broadcast; showDialog later reads that flag. Two private subclasses supply the hour, flag key,
 * reward, notification text and dialog message.
 */
package com.talvoro.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.talvoro.MainActivity;
import com.talvoro.R;
import com.talvoro.TimerManager;

import java.util.Calendar;

/**
 * 回復スケジュールを管理する
 */
public abstract class RecoverySchedule {
    /** デバックログタグ */
    private static final String tag = RecoverySchedule.class.getSimpleName();

    /**
     * 試し読み時間/フリーメダル回復のスケジュールを作成
     *
     * @return 回復スケジュール
     */
    @NonNull
    public static RecoverySchedule createTimerAndMedalSchedule() {
        return new TimerAndMedalRecoverySchedule();
    }

    /**
     * メダル回復のスケジュールを作成
     *
     * @return 回復スケジュール
     */
    @NonNull
    public static RecoverySchedule createMedalOnlySchedule() {
        return new MedalOnlyRecoverySchedule();
    }

    /**
     * Hour of day written into Calendar.HOUR_OF_DAY, 21 or 9 in the subclasses; minutes, seconds
     * and milliseconds are always zeroed.
     */
    private final int hour;
    /**
     * SharedPreferences key of this schedule's pending-dialog flag; each subclass passes its own
     * key, so the two flags are independent.
     */
    private final String prefKey;

    /** ダイアログ */
    private static AlertDialog dialog;

    // コンストラクタ
    protected RecoverySchedule(int hour, String prefKey) {
        this.hour = hour;
        this.prefKey = prefKey;
    }

    /**
     * 次回回復予定時間を取得する
     *
     * @param baseTime 基準となる時間
     * @return 次回回復予定時間
     */
    @NonNull
    public Calendar getNextTime(Calendar baseTime) {
        // Returns today's slot unless it is already past, and tomorrow's slot otherwise. With hour
        // 21, a base of 22:15 gives 21:00 the next day and a base of 20:00 gives 21:00 the same
        // day. A base of exactly 21:00:00.000 is not before itself, so that same instant comes
        // back.
        Calendar time = atRecoveryHour(baseTime);
        if (time.before(baseTime)) {
            time.add(Calendar.DATE, 1);
        }
        return time;
    }

    /**
     * 回復予定時刻を取得する
     *
     * @param baseTime 基準となる時間
     * @return 次回回復予定時間
     */
    @NonNull
    protected Calendar atRecoveryHour(Calendar baseTime) {
        // Cloned so the caller's calendar stays unchanged; the date and time zone come from
        // baseTime and only the time of day is replaced.
        Calendar time = (Calendar)baseTime.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /**
     * 前回回復予定時間を取得する
     *
     * @param baseTime 基準となる時間
     * @return 前回回復予定時間
     */
    @NonNull
    public Calendar getPreviousTime(Calendar baseTime) {
        // Mirror of getNextTime: today's slot unless it lies ahead, otherwise yesterday's. With
        // hour 9, a base of 08:30 gives 9:00 the day before, 10:00 gives 9:00 the same day, and
        // exactly 9:00 gives that same instant.
        Calendar time = atRecoveryHour(baseTime);
        if (time.after(baseTime)) {
            time.add(Calendar.DATE, -1);
        }
        return time;
    }

    /**
     * 回復待ちがあればスケジュールを削除して回復済みにする
     *
     * @param context コンテキスト
     */
    public static void checkPendingRecovery(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 marks an absent value, so only a stored time above -1 is handled; the key is then
        // removed, so each stored value is handled once.
        long prevTime = pref.getLong("recoveryTime", -1);
        // 回復時刻が保存されていた場合のみ処理する
        if (prevTime > -1) {
            Calendar recoveryTime = Calendar.getInstance();
            recoveryTime.setTimeInMillis(prevTime);
            // 回復待ちを削除する
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.remove("recoveryTime");
            editor.apply();

            // 回復済みにする
            Calendar now = Calendar.getInstance();
            // The saved value decides what isDueSince sees next. If the stored time is already
            // past, now minus one day is saved; any previous slot within the last day lies after
            // that, so each schedule becomes due. Otherwise now is saved, and slots at or before
            // now count as already recovered.
            if (recoveryTime.before(now)) {
                // 時間を補正する
                now.add(Calendar.DATE, -1);
            }
            saveLastRecoveryTime(context, now);
        }
    }

    /**
     * 最終回復時間を保存する
     *
     * @param context コンテキスト
     * @param time    時間
     */
    @SuppressLint("CommitPrefEdits")
    public static void saveLastRecoveryTime(Context context, Calendar time) {
        // commit writes synchronously, unlike the apply calls elsewhere here; this single value is
        // shared by both schedules, so recovering one also moves the baseline for the other.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("lastRecoveryTime", time.getTimeInMillis())
                .commit();
    }

    /**
     * 最終回復時間を読み込む
     *
     * @param context コンテキスト
     * @return 最終回復時間、または存在しない場合はnull
     */
    public static Calendar loadLastRecoveryTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // 最終回復時間を取得して時刻オブジェクトに変換する
        Calendar previousTime = null;
        // Returns null when nothing was saved; shouldRecover relies on that null to store a first
        // baseline.
        long prevTime = pref.getLong("lastRecoveryTime", -1);
        if (prevTime > -1) {
            previousTime = Calendar.getInstance();
            previousTime.setTimeInMillis(prevTime);
        }
        return previousTime;
    }

    /**
     * 回復対象であるか調べる
     *
     * @param previous 前回回復時間
     * @param current  現在時間
     * @return true: 回復対象、false: 回復対象外
     */
    public boolean isDueSince(Calendar previous, Calendar current) {
        // Strictly after: a recovery saved exactly at the slot time does not count as due again.
        // With hour 21, previous yesterday 21:05 and current today 21:10 give slot today 21:00,
        // which is after, so the result is true. Current today 20:59 gives slot yesterday 21:00,
        // not after 21:05, so the result is false.
        return getPreviousTime(current).after(previous);
    }

    /**
     * 回復済みフラグをオンにする
     *
     * @param context コンテキスト
     * @param time    現在時刻
     */
    @SuppressLint("CommitPrefEdits")
    public void markRecovered(Context context, Calendar time) {
        // The reward is granted before any stored state changes; the flag set next is what
        // showDialog checks, and saveLastRecoveryTime moves the baseline that isDueSince compares
        // against.
        grantReward(context);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(prefKey, true).apply();
        saveLastRecoveryTime(context, time);

        // 回復を知らせるイベントを発行
        Intent intent = new Intent("com.talvoro.receiver.ScheduledRecoveryReceiver.SCHEDULED_RECOVERY_ACTION");
        // LocalBroadcastManager delivers this action only to receivers registered inside this
        // app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 回復通知を表示する
     *
     * @param context   コンテキスト
     * @param requestCode プッシュのリクエストコード
     * @param message 通知文
     */
    protected void showNotification(Context context, int requestCode, String message) {
        // Stops at once when the recoveryNotification preference is false; when that preference is
        // unset it counts as true.
        if (!isNotificationEnabled(context)) return;

        // 通知を有効にする場合
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // FLAG_UPDATE_CURRENT with the subclass request code gives each schedule its own
        // PendingIntent, which is updated in place on repeat calls.
        PendingIntent pending = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Lollipop and later get the white small icon plus a black accent color; older versions
        // use the plain small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.small_icn_white);
            builder.setColor(ContextCompat.getColor(context, R.color.black));
        } else {
            builder.setSmallIcon(R.drawable.small_icn);
        }
        builder.setLargeIcon(icon);
        builder.setContentTitle("マンガBANG!");
        builder.setContentText(message);
        builder.setTicker(message);
        builder.setAutoCancel(true);

        // 通知音がある場合は鳴らす
        if (isNotificationSoundEnabled(context)) {
            // DEFAULT_ALL switches on the default sound, vibration and lights together, and only
            // when the sound preference is true; that preference is also true when unset.
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        builder.setContentIntent(pending);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Fixed id 0: a new recovery notification from either schedule replaces the earlier one
        // instead of stacking.
        manager.notify(0, notification);
    }

    /**
     * 実行待ちか調べる
     *
     * @param context コンテキスト
     * @return true: 実行待ち、false:実行済み
     */
    private boolean isFlagged(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset flag counts as not pending.
        return preferences.getBoolean(prefKey, false);
    }

    /**
     * 定時回復の通知音を鳴らすか調べる
     *
     * @param context コンテキスト
     * @return true: 鳴らす、false: 鳴らさない
     */
    private static boolean isNotificationSoundEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("recoveryNotificationSound", true);
    }

    /**
     * 定時回復の通知を有効化するか調べる
     *
     * @param context コンテキスト
     * @return true: 有効化、false: 無効化
     */
    private static boolean isNotificationEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("recoveryNotification", true);
    }

    /**
     * ダイアログを表示する
     *
     * @param context  コンテキスト
     * @param listener リスナー
     * @return true: 回復したからダイアログを表示しようとした、false: 表示していない
     */
    @SuppressLint("CommitPrefEdits")
    public boolean showDialog(Context context, final RecoveryDialogListener listener) {
        // ダイアログ表示の必要があるのであれば
        if (isFlagged(context)) {
            // A dialog whose screen was destroyed while it was open is off every window, though
            // it still counts as showing; it is dropped so that this screen builds its own.
            Context dialogScreen = dialog != null ? ((ContextWrapper) dialog.getContext()).getBaseContext() : null;
            if (dialogScreen instanceof Activity && ((Activity) dialogScreen).isDestroyed()) {
                dialog = null;
            }
            if (dialog != null && dialog.isShowing()) {
                // 他で表示中なので何もせず待つ
                return true;
            }

            // onShowing runs whenever a dialog is about to be shown, including when a hidden
            // dialog is reused, but not when one is already on screen.
            if (listener != null) {
                // イベントをトリガー
                listener.onShowing();
            }

            // 表示していない場合は、ダイアログを表示する
            if (dialog == null) {
                // Built once and kept in the static field, so its message comes from whichever
                // schedule built it.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("マンガBANGの時間です");
                builder.setMessage(getMessage());
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the static field on OK lets the next flagged call build a new
                        // dialog; setCancelable(false) below keeps the back key from closing it,
                        // so OK is the path that reaches onConfirmed.
                        RecoverySchedule.dialog = null;
                        if (listener != null) {
                            // イベントをトリガー
                            listener.onConfirmed();
                        }
                    }
                });
                builder.setCancelable(false);
                dialog = builder.create();
            }

            dialog.show();

            // Returns true while this schedule's flag is still set; RecoveryManager.checkRecovery
            // clears the flags once this returns true.
            return true;
        } else {
            // ダイアログを表示する必要はない
            return false;
        }
    }

    /**
     * 待ちのフラグを落とす
     *
     * @param context コンテキスト
     */
    @SuppressLint("CommitPrefEdits")
    protected void clearFlag(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Writes false rather than removing the key; isFlagged treats both the same way.
        pref.edit().putBoolean(prefKey, false).apply();
    }

    /**
     * 回復済みであることを通知する
     * <p>
     *     各回復スケジュール毎に異なる内容を通知する
     * </p>
     *
     * @param context コンテキスト
     * @param time 現在時間
     */
    public abstract void notifyRecovered(Context context, Calendar time);

    /**
     * 報酬を配布する
     * <p>
     *     各回復スケジュール毎に異なる報酬を配布する
     * </p>
     *
     * @param context コンテキスト
     */
    public abstract void grantReward(Context context);

    /**
     * 回復メッセージを返す
     * <p>
     *     各回復スケジュール毎に異なるダイアログに表示するメッセージを返す
     * </p>
     *
     * @return メッセージ
     */
    @NonNull
    protected abstract String getMessage();

    /**
     * 回復ダイアログのイベントリスナー
     * <p>
     *     回復時ダイアログの出現時や確認時にトリガーが実行される
     * </p>
     */
    public interface RecoveryDialogListener {
        void onShowing();
        void onConfirmed();
    }

    /**
     * 定時回復スケジュール
     * <p>
     *     21時になったかどうかを判定する
     * </p>
     */
    private static class TimerAndMedalRecoverySchedule extends RecoverySchedule {
        protected TimerAndMedalRecoverySchedule() {
            // Slot at 21:00, with the flag key for the time-and-medal dialog.
            super(21, "medalAndFreetimeRecoveryDialog");
        }

        @Override
        public void notifyRecovered(Context context, Calendar time) {
            // This request code keeps this schedule's notification PendingIntent separate from the
            // other schedule's.
            showNotification(context, 20131225, "【マンガBANGの時間です！】試し読み時間とフリーメダルが回復しました。今日もマンガを楽しんでください！");
        }

        @Override
        public void grantReward(Context context) {
            // Grants free medals and also stops and resets the shared TimerManager instance.
            MedalManager.grantFreeMedals(context);
            TimerManager.getInstance().stopAndReset(context);
        }

        @Override
        @NonNull
        protected String getMessage() {
            return "試し読み時間とフリーメダルが回復しました。本日もマンガをお楽しみください！";
        }
    }

    /**
     * フリーメダル回復スケジュール
     * <p>
     *     9時になったかを判定する
     * </p>
     */
    private static class MedalOnlyRecoverySchedule extends RecoverySchedule {
        protected MedalOnlyRecoverySchedule() {
            // Slot at 9:00, with its own flag key.
            super(9, "medalRecoveryDialog");
        }

        @Override
        public void notifyRecovered(Context context, Calendar time) {
            showNotification(context, 20160724, "【マンガBANGの時間です！】フリーメダルが回復しました。今日もマンガを楽しんでください！");
        }

        @Override
        public void grantReward(Context context) {
            // Grants medals only; the timer is left untouched.
            MedalManager.grantFreeMedals(context);
        }

        @Override
        @NonNull
        protected String getMessage() {
            return "フリーメダルが回復しました。本日もマンガをお楽しみください！";
        }

    }
}
