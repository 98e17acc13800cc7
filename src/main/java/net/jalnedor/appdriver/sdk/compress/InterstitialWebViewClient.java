/*
 * WebView client for the interstitial dialog. It makes the view visible once a page finishes. For
 * URLs starting with either scheme prefix checked below, it finishes the host activity and reports
 * the load as handled instead of letting the WebView follow it.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

final class InterstitialWebViewClient extends AdWebViewClient {

    public InterstitialWebViewClient(InterstitialAction interstitialAction, Activity activity) {
        super(activity);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = super.shouldOverrideUrlLoading(view, url);
        // リクエストURLがappdriver://の場合はウインドウフィニッシュ
        if (url.startsWith("appdriver://") || url.startsWith("appdrivers://")) {
            activity.finish();
            // ベース処理をパス
            handled = true;
        }

        return handled;
    }
}
