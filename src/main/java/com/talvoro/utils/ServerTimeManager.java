/*
 * Supplies an estimate of the server's current time to a listener. A successful API fetch stores
 * the parsed server time together with the device time it arrived. The pair is kept in fields and
 * in preferences, so a new instance reloads it. For two hours after that, requests are answered
 * from the pair by adding the elapsed device time. Outside that window a request goes to the API,
 * and on error the listener gets the device time unless the caller turned the fallback off.
 */
package com.talvoro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * サーバーの時刻を扱うメソッドの集合
 */
public class ServerTimeManager {

    private final static String TAG = ServerTimeManager.class.getSimpleName();

    /**
     * Two hours in milliseconds, 7,200,000.
     */
    private final int cacheTimeout;
    /**
     * serverTime holds the last parsed server time and accessTime the device time when it was
     * stored; both are set together or both stay null.
     */
    private Date serverTime;
    private Date accessTime;

    /**
     * サーバー時刻の取得リスナー
     */
    public interface OnTimeReceiveListener {
        void onTimeReceived(Date time);
    }

    /**
     * 初期化
     *
     * @param context コンテキスト
     */
    public ServerTimeManager(Context context) {
        loadCachedTime(context);
        cacheTimeout = 2 * 60 * 60 * 1000;
    }

    /**
     * キャッシュされたサーバー時刻を読み込む
     *
     * @param context コンテキスト
     */
    private void loadCachedTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long serverTime = pref.getLong("ServerTime", -1);
        long accessTime = pref.getLong("ServerAccessTime", -1);
        // Both values must be present; if only one is stored, the cache stays empty and a fetch is
        // forced.
        if (serverTime > -1 && accessTime > -1) {
            this.serverTime = new Date(serverTime);
            this.accessTime = new Date(accessTime);
        }
    }

    /**
     * サーバー時刻をインターネットから取得する
     *
     * @param context  コンテキスト
     * @param listener リスナー
     */
    public void fetchServerTime(Context context, OnTimeReceiveListener listener) {
        // With the fallback on, a failed or erroneous request still gives the listener the device
        // clock time.
        fetchServerTimeWithFallback(context, listener, false);
    }

    /**
     * サーバー時刻をインターネットから取得する（エラーレスポンスの場合はフォールバック先を選べる）
     *
     * @param context  コンテキスト
     * @param listener リスナー
     * @param noFallback true: フォールバックなし、false: エラーレスポンス時は現在のクライアント時刻を取得
     */
    public void fetchServerTimeWithFallback(final Context context, final OnTimeReceiveListener listener, final boolean noFallback) {
        if (isCacheValid()) {
            // The cached path calls the listener synchronously on the caller's thread; the network
            // path calls it later from the Retrofit callback.
            notifyListener(estimateCurrentTime(), listener);
        } else {
            new NetworkManager().runIfConnected(context, new NetworkManager.OnConnected() {
                @Override
                public void onConnected() {
                    // API リクエスト
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl("https://api.reader-app.example")
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
                    StaticApiService service = retrofit.create(StaticApiService.class);
                    Call<JsonObject> call = service.getCurrentTime(Utility.getTrackingParams(context));
                    call.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            boolean hasError = true;
                            if (response.code() == 200) {
                                JsonObject json = response.body();
                                String str = json.get("current_time").getAsString();
                                // Expects UTC with three-digit milliseconds and a literal Z; any
                                // other shape throws ParseException and leaves hasError true.
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                try {
                                    // Assigned here and then passed to saveServerTime, which
                                    // stamps accessTime with the device time of receipt.
                                    serverTime = df.parse(str);
                                    saveServerTime(context, serverTime);
                                    notifyListener(serverTime, listener);
                                    hasError = false;
                                } catch (ParseException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // noFallback true, as RecoveryManager passes, means an error response
                            // never calls the listener, so that trigger does nothing.
                            if (hasError && !noFallback) {
                                notifyListener(new Date(), listener);
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            if (!noFallback) {
                                notifyListener(new Date(), listener);
                            }
                            // The toast appears whether or not the fallback ran.
                            Toast.makeText(context, "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * リスナーへの通知
     *
     * @param time     サーバー時刻
     * @param listener リスナー
     */
    private void notifyListener(Date time, OnTimeReceiveListener listener) {
        // A null listener is ignored, so a call with null only refreshes the cache.
        if (listener != null) listener.onTimeReceived(time);
    }

    /**
     * サーバー時刻の保存
     */
    private void saveServerTime(Context context, Date serverTime) {
        this.serverTime = serverTime;
        accessTime = new Date();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("ServerTime", serverTime.getTime());
        editor.putLong("ServerAccessTime", accessTime.getTime());
        // apply writes to storage asynchronously, but the fields are already updated, so this
        // instance uses the new cache at once.
        editor.apply();
    }

    /**
     * サーバータイムのキャッシュが有効かを返す
     *
     * @return true: 有効、false: 失効
     */
    private boolean isCacheValid() {
        return (serverTime != null && accessTime != null && !isCacheExpired());
    }

    /**
     *  キャッシュのタイムアウトかを調べる
     */
    private boolean isCacheExpired() {
        Date current = new Date();
        long diff = current.getTime() - accessTime.getTime();
        // The difference is taken as an absolute value, so moving the device clock back more than
        // two hours also expires the cache. A fetch one hour ago gives 3,600,000, which is still
        // valid. A clock set back three hours gives -10,800,000, whose magnitude exceeds
        // 7,200,000, so the cache has expired.
        return (Math.abs(diff) > cacheTimeout);
    }

    /**
     *  現在のサーバー時刻を推測する
     *
     *  @return 推測したサーバー時刻
     */
    private Date estimateCurrentTime() {
        Date now = new Date();
        long elapsed = now.getTime() - accessTime.getTime();
        // Server time plus the device time elapsed since the fetch. Example: the server said
        // 10:00:00 when the device read 09:58:00; at device time 10:28:00 the elapsed time is 30
        // minutes, so the estimate is 10:30:00.
        return new Date(elapsed + serverTime.getTime());
    }
}
