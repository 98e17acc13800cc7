/*
 * On the main thread, asks the owning InterstitialAction for its request URL and loads it into the
 * dialog's WebView. An AdException is logged, not rethrown.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.util.Log;

final class InterstitialUrlLoader implements Runnable {

    private InterstitialLoader loader;

    InterstitialUrlLoader(InterstitialLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        try {
            String uri = loader.owner.getRequestUrl(loader.activity);
            loader.webView.loadUrl(uri);
        } catch (AdException e) {
            Log.e("appdriver-log", "failed to load cross wall view", e);
        }
    }
}
