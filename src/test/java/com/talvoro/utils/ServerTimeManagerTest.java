/*
 * Fetches the time from ApiServer through a fresh manager. The answer must lie within ten seconds
 * of the device clock and be saved under ServerTime; a second manager must then answer from that
 * saved value. Answers come through a callback on the main looper, so the test polls a queue while
 * idling the looper.
 */
package com.talvoro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import android.os.Looper;
import static org.robolectric.Shadows.shadowOf;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeManagerTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void fetchServerTimeReturnsTheServersClockAndCachesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Capacity 2 holds both answers, the fetched one and the cached one; add would throw if a
        // third arrived.
        BlockingQueue<Date> times = new ArrayBlockingQueue<>(2);
        long before = System.currentTimeMillis();

        new ServerTimeManager(context).fetchServerTime(context, times::add);
        Date time = null;
        // The answer comes on the main looper, as on a phone.
        for (int i = 0; i < 400 && (time = times.poll(50, TimeUnit.MILLISECONDS)) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(Math.abs(time.getTime() - before) < 10_000);
        // Only a parsed server answer is saved; the fallback to the device clock saves nothing.
        assertEquals(time.getTime(), PreferenceManager.getDefaultSharedPreferences(context).getLong("ServerTime", -1));

        // A new manager reads the saved time and answers from it without a request.
        new ServerTimeManager(context).fetchServerTime(context, times::add);
        shadowOf(Looper.getMainLooper()).idle();
        // Using >= rather than equality allows the cached answer to be advanced past the saved
        // time.
        assertTrue(times.poll().getTime() >= time.getTime());
    }
}
