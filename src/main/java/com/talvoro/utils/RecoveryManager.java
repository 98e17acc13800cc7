/*
 * Coordinates the two daily recovery schedules. It keeps them in a fixed order and starts an
 * hourly repeating alarm aimed at RecoverService from the earliest upcoming slot of either
 * schedule. On each trigger it compares the saved last recovery time with each schedule's most
 * recent slot. A due recovery is confirmed with server time from ServerTimeManager before that
 * schedule is marked recovered and the alarm is re-armed. checkRecovery later turns the pending
 * flag set by markRecovered into a dialog and then clears every schedule's flag.
 */
package com.talvoro.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;

import com.talvoro.RecoverService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * アプリ内の回復スケジュールを管理する
 */
public class RecoveryManager {

    private static RecoveryManager instance = new RecoveryManager();

    /**
     * シングルトンインスタンスの取得
     *
     * @return シングルトンインスタンス
     */
    public static RecoveryManager getInstance() {
        return instance;
    }

    /**
     * Order matters: the time-and-medal schedule comes first, so when both are due in one trigger
     * the loops below handle that one and stop.
     */
    private final List<RecoverySchedule> schedules;
    private RecoverySchedule.RecoveryDialogListener dialogListener;

    /**
     * コンストラクタ
     */
    private RecoveryManager() {
        schedules = new ArrayList<>();
        schedules.add(RecoverySchedule.createTimerAndMedalSchedule());
        schedules.add(RecoverySchedule.createMedalOnlySchedule());
    }

    /**
     * アラーム受信クラスを実行するようスケジュールする
     *
     * @param context コンテキスト
     */
    public static void scheduleAlarm(Context context) {
        Intent intent = new Intent(context, RecoverService.class);
        // Request code -1 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
        // AlarmManager replaces the earlier alarm instead of adding a second one.
        PendingIntent pending = PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // スケジュールの設定 毎時0分に実行する
        Calendar cal = getInstance().getEarliestTime(Calendar.getInstance());

        // The first trigger is the soonest next slot of any schedule, and the alarm repeats hourly
        // from there; at 10:00 the candidates are 21:00 today and 9:00 tomorrow, so the first
        // trigger is 21:00 today.
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, the repeating alarm is inexact and may be batched by the system; older
        // versions use the exact repeating call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pending);
        } else {
            manager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pending);
        }
    }

    /**
     * 最も近い回復予定時間を取得する
     *
     * @param baseTime 基準時間
     * @return 最も近い回復予定時間
     */
    @NonNull
    private Calendar getEarliestTime(Calendar baseTime) {
        // Collects each schedule's next slot and sorts them by Calendar's natural order, so index
        // 0 is the soonest; the constructor adds two schedules and nothing here removes them, so
        // the list is not empty.
        List<Calendar> times = new ArrayList<>(schedules.size());
        for (RecoverySchedule schedule : schedules) {
            times.add(schedule.getNextTime(baseTime));
        }
        Collections.sort(times);
        return times.get(0);
    }

    /**
     * サーバータイムをインターネットから取得する
     *
     * @param triggerTime 通知タイム
     */
    public void processRecoveryWithServerTime(ServerTimeManager manager, final Context context, Date triggerTime) {
        // The device trigger time only acts as a gate: if no schedule is due by it, no server
        // request is made at all.
        Calendar cal = Calendar.getInstance();
        cal.setTime(triggerTime);
        if (!shouldRecover(context, cal)) return;

        // With true, the device-time fallback is off, so marking and re-arming happen only when
        // server time arrives from the cache or the network.
        manager.fetchServerTimeWithFallback(context, new ServerTimeManager.OnTimeReceiveListener() {
            @Override
            public void onTimeReceived(Date date) {
                // Read again inside the callback because the reply can come later; shouldRecover
                // has already saved a baseline when none existed.
                Calendar previousTime = RecoverySchedule.loadLastRecoveryTime(context);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                // 回復条件に一致するものがあったときだけ処理する
                for (RecoverySchedule schedule : schedules) {
                    // Only the first due schedule is recovered, because markRecovered saves this
                    // time as the shared last recovery. Example: with last recovery yesterday
                    // 20:00 and now 10:00, both 21:00 yesterday and 9:00 today are after it. Only
                    // the first schedule runs, and the saved 10:00 then makes the 9:00 slot no
                    // longer due.
                    if (schedule.isDueSince(previousTime, cal)) {
                        schedule.notifyRecovered(context, cal);
                        schedule.markRecovered(context, cal);
                        break;
                    }
                }

                // Re-arms the hourly alarm from the next earliest slot after the current device
                // time.
                RecoveryManager.scheduleAlarm(context);
            }
        }, true);
    }

    /**
     * サーバータイムをインターネットから取得し、通知の必要があるかを調べる
     *
     * @param triggerTime 通知タイム
     */
    public void processNotificationWithServerTime(ServerTimeManager manager, final Context context, Date triggerTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(triggerTime);
        if (!shouldRecover(context, cal)) return;

        manager.fetchServerTimeWithFallback(context, new ServerTimeManager.OnTimeReceiveListener() {
            @Override
            public void onTimeReceived(Date date) {
                Calendar previousTime = RecoverySchedule.loadLastRecoveryTime(context);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                // Same selection as processRecoveryWithServerTime, but the schedule is marked
                // recovered without posting a system notification.
                for (RecoverySchedule schedule : schedules) {
                    if (schedule.isDueSince(previousTime, cal)) {
                        schedule.markRecovered(context, cal);
                        break;
                    }
                }

                RecoveryManager.scheduleAlarm(context);
            }
        }, true);
    }

    /**
     * 回復が必要かどうかを確認する
     *
     * @return true: 回復が必要、false: 回復が不要または毎日回復が済んでいる
     */
    public boolean shouldRecover(Context context, Calendar currentTime) {
        Calendar previousTime = RecoverySchedule.loadLastRecoveryTime(context);
        // With a saved time, this returns true as soon as any schedule's most recent slot lies
        // after it. Without one, the current time becomes the baseline and false is returned.
        // Example: a first call at 22:00 saves 22:00, and nothing is due until 9:00 the next day.
        if (previousTime != null) {
            // 保存値ありの場合、スケジュールごとの処理を行う
            for (RecoverySchedule schedule : schedules) {
                if (schedule.isDueSince(previousTime, currentTime)) {
                    return true;
                }
            }
        } else {
            // 保存値なしの場合、現在時刻を保存する
            RecoverySchedule.saveLastRecoveryTime(context, currentTime);
        }
        return false;
    }

    /**
     * 回復が必要かどうかを確認する
     */
    public void checkRecovery(Context context) {
        // 定時回復の実行報酬
        for (RecoverySchedule schedule : schedules) {
            // showDialog returns true when that schedule's flag is set; after the first such
            // dialog all flags are cleared, so the other schedule's flag is dropped without a
            // dialog of its own.
            if (schedule.showDialog(context, dialogListener)) {
                // 実行したので他の回復は実行しない、フラグも下ろす
                clearRecoveryFlags(context);
                break;
            }
        }
    }

    /**
     * 各回復スケジュールのフラグを落とす
     *
     * @param context コンテキスト
     */
    private void clearRecoveryFlags(Context context) {
        for (RecoverySchedule schedule : schedules) {
            schedule.clearFlag(context);
        }
    }

    /**
     * 回復ダイアログリスナーを登録する
     * <p>
     *     回復が可能な場合、ダイアログを表示する際にリスナーのイベントが実行される
     * </p>
     *
     * @param listener リスナー
     */
    public void setDialogListener(RecoverySchedule.RecoveryDialogListener listener) {
        // May be null; showDialog checks for null before each listener call.
        dialogListener = listener;
    }
}
