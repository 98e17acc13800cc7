/*
 * Plays the download service for tests. startNew reads every request from DownloadManager's query
 * and gives each id not seen before its own thread, which runs fetch and then posts the completion
 * broadcast to the main looper, so receivers get it only when the test runs that looper. complete
 * does the same work on the caller's thread. fetch writes status, byte count and total size into
 * the request's shadow, so queries made while the copy runs see it progress.
 */
package com.talvoro;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The system's download service (the host's part), which Robolectric's DownloadManager leaves out: it only
 * records requests. This fetches a request's URL (the stand-in server) into its destination, reports its
 * bytes and status to DownloadManager's queries while it runs, and sends DOWNLOAD_COMPLETE with its id when
 * it ends.
 */
public final class SystemDownloads {

    /**
     * Ids already given a thread; add returns false for an id seen before, so repeated startNew
     * calls never start a request twice. Only the thread calling startNew touches it.
     */
    private final Set<Long> started = new HashSet<>();
    /** What each download started here ended with, for the start command to print. */
    public final List<String> ended = Collections.synchronizedList(new ArrayList<>());

    /** Starts each request enqueued since the last call on a thread of its own, as the system would. */
    public void startNew(Context context) {
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                if (!started.add(id)) continue;
                ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
                // Made on the calling thread so the worker can hand the broadcast to the main
                // looper instead of sending it from its own thread.
                Handler main = new Handler(Looper.getMainLooper());
                new Thread(() -> {
                    fetch(request);
                    ended.add(request.getUri() + ": " + request.getBytesSoFar() + " bytes to " + request.getDestination().getPath()
                            + (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL ? "" : ", failed"));
                    main.post(() -> finished(context, id));
                }).start();
            }
        }
    }

    /** Runs the request with the given id to its end at once. */
    public static void complete(Context context, long id) {
        // Unlike startNew, this records the id in neither started nor ended.
        fetch(shadowOf(shadowOf(context.getSystemService(DownloadManager.class)).getRequest(id)));
        finished(context, id);
    }

    private static void fetch(ShadowDownloadManager.ShadowRequest request) {
        request.setStatus(DownloadManager.STATUS_RUNNING);
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + http.getResponseCode());
            // The header length may be -1 when the server gives none; the real count replaces it
            // once the copy ends.
            request.setTotalSize(http.getContentLengthLong());
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    // Progress grows chunk by chunk: a 20000-byte body read in full 8192-byte
                    // chunks shows 8192, 16384, then 20000.
                    request.setBytesSoFar(request.getBytesSoFar() + n);
                }
            }
            request.setTotalSize(request.getBytesSoFar());
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            // Any I/O failure, a non-200 answer included, ends as FAILED and keeps whatever byte
            // count was reached.
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
    }

    private static void finished(Context context, long id) {
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
