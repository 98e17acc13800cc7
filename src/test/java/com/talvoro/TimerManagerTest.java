/*
 * Checks TimerManager's countdown against the main looper's fake clock. Each test loads or writes
 * the remaining time under the "timer" preference, advances the looper, and reads back what stop
 * or save stored. The manager is one shared instance, so tests that set a listener remove it
 * before ending, which keeps it from firing in later tests.
 */
package com.talvoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimerManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimerManager timer = TimerManager.getInstance();

    /**
     * -1 means no value is saved, as distinct from the 0 that an expired timer stores.
     */
    private long saved() {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("timer", -1);
    }

    @Test
    public void nothingSavedIsExpiredAndStartingDoesNotRefill() {
        timer.loadRemainingTime(context);
        assertTrue(timer.isExpired());

        final boolean[] expired = {false};
        timer.setOnExpirationListener(() -> expired[0] = true);
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        timer.stop(context);
        timer.loadRemainingTime(context);

        assertTrue(expired[0]);
        assertTrue(timer.isExpired());
        // Starting an expired timer only fires the listener; stop stores 0, not a fresh allowance.
        assertEquals(0, saved());
        timer.removeAllListeners();
    }

    @Test
    public void countsDownWhileRunningAndSavesOnStop() {
        timer.stopAndReset(context);
        // The reset value is 30 × 60 × 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, saved());
        timer.loadRemainingTime(context);
        assertEquals("30", timer.getFormattedTime());
        assertEquals("min", timer.getTimeUnit());

        timer.start();
        assertTrue(timer.isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        timer.stop(context);

        assertFalse(timer.isRunning());
        long atStop = saved();
        // Ten fake minutes leave 1,800,000 − 600,000 = 1,200,000 ms, allowed to be off by one
        // second.
        assertEquals(20 * 60 * 1000L, atStop, 1000);
        // stopped: no more counting
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        timer.saveRemainingTime(context);
        assertEquals(atStop, saved());
    }

    @Test
    public void lastMinuteShowsSecondsThenExpires() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("timer", 59_000L).commit();
        timer.loadRemainingTime(context);
        assertEquals("59", timer.getFormattedTime());
        assertEquals("sec", timer.getTimeUnit());

        final int[] expirations = {0};
        timer.setOnExpirationListener(() -> expirations[0]++);
        timer.start();
        // Sixty seconds outlast the 59 s left, and the listener must fire exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        assertEquals(1, expirations[0]);
        assertTrue(timer.isExpired());
        assertFalse(timer.isRunning());
        timer.stop(context);
        assertEquals(0, saved());
        timer.removeAllListeners();
    }
}
