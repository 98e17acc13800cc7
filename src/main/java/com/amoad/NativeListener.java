/*
 * Wraps an AMoAdNativeListener; only notifyAdReady passes anything on to it, so the error
 * callbacks with their version, id, view and result arguments never reach the wrapped listener.
 */
package com.amoad;

import android.view.View;

class NativeListener
{
    private final AMoAdNativeListener listener;

    NativeListener(AMoAdNativeListener listener)
    {
        this.listener = listener;
    }

    void onLoadError(String sdkVersion, String appId, View view, Result result, AMoAdError error)
    {
    }

    void onClickError(String sdkVersion, String appId, View view, Result result, AMoAdError error)
    {
    }

    void onRenderError(String sdkVersion, String appId, View view, Result result, AMoAdError error)
    {
    }

    void notifyAdReady(String sdkVersion, String appId, View view)
    {
        // A null wrapped listener is allowed, and ready events are then dropped.
        if (listener == null)
            return;

        listener.onAdReady(sdkVersion, appId, view);
    }
}
