/*
 * Main-thread step after the fetch: asks the owning action for its request URL and loads it into
 * the WebView. An AdException is logged instead of rethrown, so a failure leaves the URL unloaded.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.util.Log;

/**
 * メインスレッドでウエブビューに広告URLをロードするRunnableクラス。
 */
final class CrossWallUrlLoader implements Runnable {

    private CrossWallLoader loader;

    CrossWallUrlLoader(CrossWallLoader loader) {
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
