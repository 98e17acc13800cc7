package com.talvoro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncDownloadTaskTest {
    private final byte[] body = new byte[5000];
    private final List<String> ranges = new ArrayList<>();
    private HttpServer server;

    /** Serves body on this machine, honouring "Range: bytes=a-b" as servers do (b clamped). */
    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/book.zip", exchange -> {
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            m.matches();
            int from = Integer.parseInt(m.group(1));
            exchange.sendResponseHeaders(206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void resumesAPartialDownload() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        activity.setContentView(bar);
        File file = new File(activity.getCacheDir(), "books/book.zip");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.copyOf(body, 1200));
        boolean[] result = new boolean[1];
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/book.zip";

        AsyncDownloadTask task = new AsyncDownloadTask(bar, url, file.getPath(), ok -> result[0] = ok);
        task.execute();
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(result[0]);
        assertEquals(Arrays.asList("bytes=1200-5000"), ranges);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(5000, bar.getProgress());
    }
}
