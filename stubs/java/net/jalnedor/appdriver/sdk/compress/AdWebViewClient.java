// Stand-in for the AppDriver SDK's WebView client: pages load in the ad's own WebView.
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AdWebViewClient extends WebViewClient {
    final Activity activity;

    AdWebViewClient(Activity activity) {
        this(activity, null);
    }

    AdWebViewClient(Activity activity, Bundle params) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
