/*
 * Counts seconds down through Handler callbacks on the thread whose Looper was current when the
 * consumer was built. It posts itself to one static Otto Bus on start, on stop, and after each
 * tick that does not end the run. Each start resets the per-run count, so a run ends after 60
 * ticks or when the remaining time reaches zero. After that, start must be called again to
 * continue.
 */
package jp.velvaro.mdbooks.viewer.time;

import android.os.Handler;
import android.util.Log;

import com.squareup.otto.Bus;

/**
 * 残り時間を1秒ごとに消費するクラス。
 * <p>
 * 開始・停止時と1秒分の消費ごとにOttoのバスへTimeConsumerを通知する。
 * 1回の開始につき最大60回消費すると停止する。
 * </p>
 */
public class TimeConsumer {

    private static final String TAG = TimeConsumer.class.getSimpleName();
    /**
     * Static, so every TimeConsumer shares one bus, and subscribers must tell instances apart by
     * the posted object.
     */
    private static Bus bus = new Bus();
    private int remainingTime;
    private Handler handler;
    private ConsumeRunnable consumeRunnable;

    /**
     * @param remainingTime seconds left to consume
     */
    public TimeConsumer(int remainingTime) {
        this.remainingTime = remainingTime;
        handler = new Handler();
        consumeRunnable = new ConsumeRunnable();
        consumeRunnable.consumer = this;
    }

    public static Bus getBus() {
        return bus;
    }

    public void start() {
        consumeRunnable.consumedCount = 0;
        if (consumeRunnable == null || !consumeRunnable.running) {
            if (remainingTime > 0) {
                consumeRunnable.running = true;
                // Removing any pending tick first keeps at most one tick queued for this runnable.
                handler.removeCallbacks(consumeRunnable);
                handler.postDelayed(consumeRunnable, 1000);
                bus.post(this);
            }
        }
    }

    public void stop() {
        if (consumeRunnable != null && consumeRunnable.running) {
            consumeRunnable.running = false;
            handler.removeCallbacks(consumeRunnable);
            bus.post(this);
        }
    }

    public boolean isConsuming() {
        return consumeRunnable != null && consumeRunnable.running;
    }

    public int getRemainingTime() {
        return remainingTime;
    }


    private class ConsumeRunnable implements Runnable {

        private boolean running;
        private int consumedCount; // 1回の開始で消費された回数
        TimeConsumer consumer;

        @Override
        public void run() {
            if (running) {
                --consumer.remainingTime;
                ++consumedCount;

                // Example: with 61 seconds left, the 60th tick leaves 1, so the per-run limit ends
                // the run. With 3 left, the third tick reaches 0 and stops it. The stopping tick
                // posts only through stop.
                if (consumer.remainingTime <= 0) {
                    consumer.remainingTime = 0;
                    Log.d(TAG, "consume stop by time over");
                    consumer.stop();
                } else if (consumedCount >= 60) {
                    Log.d(TAG, "consume stop by max consume count");
                    consumer.stop();
                } else {
                    Log.d(TAG, "consume " + consumer.remainingTime);
                    // 1秒ごとにバスへ通知
                    bus.post(consumer);
                    // 1秒後に再実行
                    consumer.handler.postDelayed(this, 1000L);
                }
            }
        }

    }
}
