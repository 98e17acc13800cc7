/*
 * Schedules local reminders for the days when favorite series become free to read. When any
 * favorites exist, checkAndNotify fetches the upcoming free episodes from the API and keys them by
 * series id. scheduleNotifications then groups the matching favorites by the calendar day of
 * free_from. For each day it sets one exact 8:00 alarm that broadcasts the message text to
 * SerialComingSoonEpisodeReceiver. Request codes count up from baseRequestCode, and their number
 * is stored in preferences so the next run can cancel exactly that range before setting new
 * alarms.
 */
package com.talvoro.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.talvoro.item.FavoriteSerialItem;
import com.talvoro.models.ComingSoonEpisode;
import com.talvoro.models.FavoriteSerial;
import com.talvoro.receiver.SerialComingSoonEpisodeReceiver;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 連載無料開始通知を扱う
 */
public class SerialComingSoonManager {

    private static SerialComingSoonManager instance = new SerialComingSoonManager();
    /**
     * First request code; the alarms of one run use baseRequestCode through baseRequestCode +
     * count - 1.
     */
    private static int baseRequestCode = 1000;

    /**
     * シングルトンインスタンスの取得
     *
     * @return シングルトンインスタンス
     */
    public static SerialComingSoonManager getInstance() {
        return instance;
    }

    /**
     * 無料連載の開始情報を調べて通知を登録する
     *
     * @param context コンテキスト
     */
    public void checkAndNotify(Context context) {
        // With no favorites nothing is fetched, and previously scheduled alarms are cancelled.
        if (hasFavorites()) {
            // お気に入りがある場合のみ更新処理が必要
            fetchComingSoon(context);
        } else {
            // An empty map matches no favorite, so the stored count becomes 0 and only the cancel
            // loop has any effect.
            scheduleNotifications(context, new HashMap<Integer, ComingSoonEpisode>());
        }
    }

    /**
     * 無料連載開始情報の取得
     *
     * @param context コンテキスト
     */
    @SuppressLint("UseSparseArrays")
    private void fetchComingSoon(final Context context) {
        new NetworkManager().runIfConnected(context, new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://api.reader-app.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                StaticApiService service = retrofit.create(StaticApiService.class);
                // The tracking parameters from Utility go with the request, and the call is issued
                // only from inside the OnConnected callback.
                Call<ArrayList<ComingSoonEpisode>> call = service.getComingSoonEpisodes(Utility.getTrackingParams(context));
                call.enqueue(new Callback<ArrayList<ComingSoonEpisode>>() {
                    @Override
                    public void onResponse(Call<ArrayList<ComingSoonEpisode>> call, Response<ArrayList<ComingSoonEpisode>> response) {
                        // Only status 200 is used, and other statuses change nothing and show no
                        // message; a repeated serial_id keeps the episode that appears last in the
                        // list.
                        if (response.code() == 200) {
                            Map<Integer, ComingSoonEpisode> episodes = new HashMap<>();
                            for (ComingSoonEpisode episode : response.body()) {
                                episodes.put(episode.serial_id, episode);
                            }

                            scheduleNotifications(context, episodes);
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<ComingSoonEpisode>> call, Throwable t) {
                        // On failure the alarms from the previous run stay as they were.
                        Toast.makeText(context, "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * 通知をスケジュールする
     *
     * @param context  コンテキスト
     * @param episodes 連載無料開始情報
     */
    @SuppressLint({"SimpleDateFormat", "CommitPrefEdits"})
    private void scheduleNotifications(Context context, Map<Integer, ComingSoonEpisode> episodes) {
        // Number of alarms set by the previous run, needed to cancel their request codes.
        int prevCount = PreferenceManager.getDefaultSharedPreferences(context).getInt("freeSeriesNotificationCount", 0);

        // データベースからお気に入り作品を取り出す
        Realm realm = Realm.getDefaultInstance();
        ArrayList<FavoriteSerial> serials = new FavoriteSerialItem().loadFavorites(realm);
        Map<String, SerialComingSoon> comingSoonList = new HashMap<>();
        // The grouping key is the day of free_from in the device's default time zone, so favorites
        // that become free on the same day share one alarm.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        int count = 0;
        for (FavoriteSerial favorite : serials) {
            // Favorites with no coming-soon entry are skipped.
            if (episodes.containsKey(favorite.realmGet$id())) {
                ComingSoonEpisode episode = episodes.get(favorite.realmGet$id());
                String key = df.format(episode.free_from);
                if (comingSoonList.containsKey(key)) {
                    // 既にある場合は更新する
                    SerialComingSoon notification = comingSoonList.get(key);
                    comingSoonList.remove(key);
                    // A later favorite on the same day replaces the title and raises the count;
                    // remove and put use the same key, so the entry simply stays in the map.
                    notification.title = favorite.realmGet$title();
                    notification.count++;
                    comingSoonList.put(key, notification);
                } else {
                    // 新規登録
                    SerialComingSoon notification = new SerialComingSoon();
                    Calendar updateTime = (Calendar) Calendar.getInstance().clone();
                    updateTime.setTime(episode.free_from);
                    // The alarm goes off at 8:00 local time on the free_from day; AlarmManager
                    // fires a time that has already passed as soon as it is set.
                    updateTime.set(Calendar.HOUR_OF_DAY, 8);
                    updateTime.set(Calendar.MINUTE, 0);
                    updateTime.set(Calendar.SECOND, 0);
                    updateTime.set(Calendar.MILLISECOND, 0);
                    notification.title = favorite.realmGet$title();
                    notification.time = updateTime;
                    // count grows only for new days, so the codes stay contiguous and the stored
                    // count equals the number of distinct days. Example: favorites A and B free on
                    // one day and C on another give code 1000 with title B and count 2, and code
                    // 1001 with title C and count 1. The stored count is then 2.
                    notification.requestCode = baseRequestCode + count;
                    notification.count = 1;
                    comingSoonList.put(key, notification);
                    count++;
                }
            }
        }
        realm.close();

        // 通知数を更新しておく
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putInt("freeSeriesNotificationCount", count)
                .commit();

        // 前回の通知を削除
        for (int i = 0; i < prevCount; i++) {
            // Cancelling runs before setting because the new alarms reuse the same code range; in
            // the opposite order, the fresh alarms with codes below prevCount would be cancelled.
            cancelAlarm(context, baseRequestCode + i);
        }

        // 通知文を生成してアラームを登録する
        for (Map.Entry<String, SerialComingSoon> serial : comingSoonList.entrySet()) {
            SerialComingSoon notification = serial.getValue();
            // More than one favorite on the day gets the suffix that presents the title as one of
            // several; a single favorite gets the suffix for that series alone.
            if (notification.count > 1) {
                // 複数の場合
                notification.title += " など、新しいエピソードが無料で読めます！";
            } else {
                // 一つの場合
                notification.title += " の新しいエピソードが無料で読めます！";
            }
            setAlarm(context, notification);
        }
    }

    /**
     * お気に入りマンガが存在するかを調べる
     *
     * @return true: お気に入りあり、false: お気に入りなし
     */
    private boolean hasFavorites() {
        Realm realm = Realm.getDefaultInstance();
        ArrayList<FavoriteSerial> serials = new FavoriteSerialItem().loadFavorites(realm);
        realm.close();
        // True when at least one favorite is stored; the Realm instance is closed before the size
        // is checked.
        return (serials.size() > 0);
    }

    /**
     * 通知タイマーオブジェクトを保持するクラス
     */
    private class SerialComingSoon {
        /**
         * Holds the last favorite's title for the day, and becomes the full message once the
         * suffix is appended.
         */
        String title;
        Calendar time;
        int requestCode;
        /**
         * Number of favorites sharing the day; it picks the message suffix.
         */
        int count;
    }

    /**
     * アラーム受信クラスを実行するようスケジュールする
     *
     * @param context コンテキスト
     */
    private void setAlarm(Context context, SerialComingSoon serial) {
        String message = serial.title;

        Intent intent = new Intent(context, SerialComingSoonEpisodeReceiver.class);
        intent.putExtra("serialComingSoonText", message);
        // FLAG_UPDATE_CURRENT replaces the extra on an existing PendingIntent with the same
        // request code, so a reused code carries the new message.
        PendingIntent pending = PendingIntent.getBroadcast(context, serial.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, plain set may be deferred by the system, so setExact keeps the 8:00
            // time.
            manager.setExact(AlarmManager.RTC_WAKEUP, serial.time.getTimeInMillis(), pending);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, serial.time.getTimeInMillis(), pending);
        }
    }

    /**
     * アラームを削除する
     *
     * @param context     コンテキスト
     * @param requestCode リクエストコード
     */
    private void cancelAlarm(Context context, int requestCode) {
        Intent intent = new Intent(context, SerialComingSoonEpisodeReceiver.class);
        // This intent has no extra, but PendingIntent matching ignores extras, so it still matches
        // the alarm set with the same receiver class and request code.
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pending);
    }
}
