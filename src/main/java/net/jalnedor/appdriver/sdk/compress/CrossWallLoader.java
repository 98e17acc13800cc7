/*
 * Runs on the executor thread started by CrossWallAction.show. It runs the AdFetcher fetch with
 * the action's params there, then posts a CrossWallUrlLoader to the main looper, because a WebView
 * must be used on the main thread.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

/**
 * 広告を取得した後、メインスレッドでウエブビューにURLをロードさせるRunnableクラス。
 */
final class CrossWallLoader implements Runnable {

    final CrossWallAction owner;
    final Activity activity;
    final WebView webView;

    CrossWallLoader(CrossWallAction owner, Activity activity, WebView webView) {
        this.owner = owner;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void run() {
        // 広告取得
        AdFetcher fetcher = new AdFetcher(activity, new AdParams(owner.params));
        fetcher.fetch();
        // メインスレッドに委任
        new Handler(Looper.getMainLooper()).post(new CrossWallUrlLoader(this));
    }
}
