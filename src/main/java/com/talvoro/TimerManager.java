/*
 * Keeps one process-wide count of remaining reading time in milliseconds, persisted under the
 * "timer" key of the default SharedPreferences. Callers load the value, then call start, which
 * runs a CountDownTimer from the current remainder. Each half-second tick writes the remainder
 * back into the shared field and notifies the update listener; on finish the time is zeroed and
 * the expiration listener is called. stop cancels the timer and persists the value, and the reset
 * methods set it to zero or thirty minutes and save immediately.
 */
package com.talvoro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * 読み出し可能な残り時間のタイマーを管理するsingletonクラスです。
 * 残り時間はSharedPreferencesに保存されます。
 */
public class TimerManager {
    public static final String TAG = TimerManager.class.getSimpleName();
    /**
     * Created eagerly, so every getInstance call returns this same object.
     */
    private static TimerManager instance = new TimerManager();

    private long remainingMillis;
    private ReadingCountDownTimer countDownTimer;

    private Boolean running = false;
    private OnExpirationListener expirationListener;
    private OnTimerUpdateListener timerUpdateListener;

    private TimerManager() {
    }

    public static TimerManager getInstance() {
        return instance;
    }

    public void loadRemainingTime(Context context) {
        // Defaults to 0 when nothing is saved, so a fresh install reads as expired until a reset
        // stores a value.
        remainingMillis = PreferenceManager.getDefaultSharedPreferences(context).getLong("timer", 0);
    }

    public void saveRemainingTime(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("timer", remainingMillis).commit();
    }

    public Boolean isRunning() {
        return running;
    }

    public void resetTimer(Context context){
        remainingMillis = 0L;
        saveRemainingTime(context);
    }

    public void resetToThirtyMinutes(Context context){
        // 1000 × 60 × 30 = 1,800,000 ms.
        remainingMillis = 1000 * 60 * 30L;
        saveRemainingTime(context);
    }

    @SuppressLint("DefaultLocale")
    public String getFormattedTime() {
        // Shows whole minutes while at least one is left: 125,000 ms gives "2" with unit "min".
        // Below a minute it shows seconds: 45,000 ms gives "45" with unit "sec".
        long minutes = (remainingMillis / 1000) / 60;
        if (minutes > 0) {
            return String.format("%d", minutes);
        }
        return String.format("%d", (remainingMillis / 1000) % 60);
    }

    public String getTimeUnit() {
        long minutes = (remainingMillis / 1000) / 60;
        if (minutes > 0) {
            return "min";
        }
        return "sec";
    }

    /**
     * Cancels any previous timer so only one counts down. It starts from the in-memory remainder,
     * so loadRemainingTime should run first if that field may not hold the saved value.
     */
    public void start() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new ReadingCountDownTimer(remainingMillis);
        countDownTimer.start();
        Log.d(TAG, "start:" + remainingMillis);
    }

    public void stop(Context context) {
        running = false;
        saveRemainingTime(context);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        Log.d(TAG, "stop:" + remainingMillis);
    }
    
    public void stopAndReset(Context context) {
        stop(context);
        // stop has already saved the current remainder; the value is then overwritten with thirty
        // minutes and saved again.
        remainingMillis = 1000 * 60 * 30L;
        saveRemainingTime(context);
    }

    /**
     * Only the callbacks are cleared; a running timer keeps counting and updating remainingMillis.
     */
    public void removeAllListeners() {
        expirationListener = null;
        timerUpdateListener = null;
        Log.d(TAG, "removeAllListeners:" + remainingMillis);
    }

    public void setOnExpirationListener(OnExpirationListener listener) {
        expirationListener = listener;
    }

    public void setOnTimerUpdateListener(OnTimerUpdateListener listener) {
        timerUpdateListener = listener;
    }

    public boolean isExpired() {
        return remainingMillis <= 0L;
    }

    public interface OnExpirationListener {
        void onExpired();
    }

    public interface OnTimerUpdateListener {
        void onTimerUpdate(long millis);
    }

    private class ReadingCountDownTimer extends CountDownTimer {
        public ReadingCountDownTimer(long millisInFuture) {
            // Each tick runs every 500 ms; the constructor also marks the manager as running.
            super(millisInFuture, 500);//0.5秒に一回更新する
            running = true;
        }

        @Override
        public void onFinish() {
            remainingMillis = 0;
            running = false;
            if (expirationListener != null) {
                expirationListener.onExpired();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks write straight into the shared field, so stop saves the latest value and the
            // formatting methods reflect it.
            remainingMillis = millisUntilFinished;
            if (timerUpdateListener != null) {
                timerUpdateListener.onTimerUpdate(remainingMillis);
            }
        }
    }
}
