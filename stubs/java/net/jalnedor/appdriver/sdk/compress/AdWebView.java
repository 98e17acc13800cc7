// Stand-in for the AppDriver SDK's ad WebView: a WebView with JavaScript on.
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.webkit.WebView;

final class AdWebView extends WebView {
    AdWebView(Activity activity) {
        super(activity);
        getSettings().setJavaScriptEnabled(true);
    }
}
