/*
 * Runs on the executor thread started by InterstitialAction.show. It fetches with the action's
 * params through AdFetcher, then posts an InterstitialUrlLoader to the main looper so the WebView
 * is used only there.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

final class InterstitialLoader implements Runnable {

    final InterstitialAction owner;
    final Activity activity;
    final WebView webView;

    InterstitialLoader(InterstitialAction owner, Activity activity, WebView webView) {
        this.owner = owner;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void run() {
        AdFetcher fetcher = new AdFetcher(activity, new AdParams(owner.params));
        fetcher.fetch();
        new Handler(Looper.getMainLooper()).post(new InterstitialUrlLoader(this));
    }
}
