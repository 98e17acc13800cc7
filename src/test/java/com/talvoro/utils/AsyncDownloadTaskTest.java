/*
 * Checks that the download task resumes a half-written file. The test fetches the whole body from
 * ApiServer itself, writes the first half of it to the cache directory, and then runs the task
 * against the same address and path. It expects the finished file to equal the body byte for byte,
 * the callback to report success and the progress bar to end at the body's length.
 */
package com.talvoro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ProgressBar;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AsyncDownloadTaskTest {

    @Test
    public void resumesAPartialDownloadFromTheServer() throws Exception {
        ApiServer.start();
        String url = "https://cf-arc3.comicreader.example/kaze/1.zbook";
        byte[] body;
        try (InputStream in = new URL(url).openStream()) {
            body = IOUtils.toByteArray(in);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        activity.setContentView(bar);
        File file = new File(activity.getCacheDir(), "books/kaze-1.zbook");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.copyOf(body, body.length / 2));
        // A one-element array lets the lambda record the callback's answer, since a lambda may
        // only capture effectively final locals.
        boolean[] result = new boolean[1];

        AsyncDownloadTask task = new AsyncDownloadTask(bar, url, file.getPath(), ok -> result[0] = ok);
        task.execute();
        // Waits for the background work with a limit, so a stalled download fails with a timeout
        // instead of hanging the run.
        task.get(10, TimeUnit.SECONDS);
        // Runs what the task posted to the main looper, so the callback and the final progress are
        // applied before the asserts read them.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(result[0]);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(body.length, bar.getProgress());
    }
}
