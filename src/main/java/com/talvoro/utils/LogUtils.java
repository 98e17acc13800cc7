/*
 * Writes stack traces and long texts to the Android error log in pieces. logException prints the
 * trace into a string and passes it to logLong.
 */
package com.talvoro.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {
    public static void log(String TAG, String message) {
    }

    public static void logException(String TAG, Exception exception) {
        StringWriter stackTrace = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackTrace);
        exception.printStackTrace(printWriter);
        printWriter.flush();
        logLong(TAG, stackTrace.toString());
    }

    public static void logLong(String TAG, String longString) {
        final int chunkSize = 3072;
        int totalLength = longString.length();
        // Chunking keeps each entry under logcat's per-message limit. For example, 7000 characters
        // give ceil(7000/3072) = 3 chunks: 0–3072, 3072–6144 and 6144–7000. An empty string gives
        // no chunks.
        int numOfChunks = (int)Math.ceil(longString.length() / (double) chunkSize);
        for(int i = 0; i < numOfChunks; i++) {
            int stringStart = i * chunkSize;
            int stringEnd = stringStart +
                    (i + 1 == numOfChunks ?
                            totalLength - (i * chunkSize) : chunkSize);
            Log.e(TAG, longString.substring(stringStart, stringEnd));
        }
    }
}
