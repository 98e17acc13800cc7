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
        BlockingQueue<Date> times = new ArrayBlockingQueue<>(2);
        long before = System.currentTimeMillis();

        new ServerTimeManager(context).fetchServerTime(context, times::add);
        Date time = times.poll(20, TimeUnit.SECONDS);

        assertTrue(Math.abs(time.getTime() - before) < 10_000);
        // Only a parsed server answer is saved; the fallback to the device clock saves nothing.
        assertEquals(time.getTime(), PreferenceManager.getDefaultSharedPreferences(context).getLong("ServerTime", -1));

        // A new manager reads the saved time and answers from it without a request.
        new ServerTimeManager(context).fetchServerTime(context, times::add);
        assertTrue(times.poll().getTime() >= time.getTime());
    }
}
