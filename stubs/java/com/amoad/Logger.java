// Stand-in for the AMoAd SDK's logger: writes to the Android log.
package com.amoad;

import android.util.Log;

final class Logger
{
    static void logMessage(String tag, String message)
    {
        Log.d(tag, message);
    }

    static void logThrowable(String tag, Throwable throwable)
    {
        Log.w(tag, throwable);
    }
}
