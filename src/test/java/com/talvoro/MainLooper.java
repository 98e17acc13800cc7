/*
 * Two ways for tests to wait on the app. settle() sleeps 20 ms so network threads can post their
 * answers, then advances the main looper 50 ms. settle(seconds) idles the looper every 50 ms of
 * real time until that much time has passed.
 */
package com.talvoro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

/** Lets the network threads answer and the main looper run, frames included. */
public final class MainLooper {

    private MainLooper() {
    }

    public static void settle() {
        try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        // idleFor also moves the looper's clock, so delayed tasks such as frame callbacks due
        // within 50 ms run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public static void settle(double seconds) {
        // The do-while runs at least one round, even for zero or negative seconds.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // An interrupt ends the wait early instead of being passed on.
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }
}
