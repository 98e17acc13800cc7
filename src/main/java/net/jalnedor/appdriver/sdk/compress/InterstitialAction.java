/*
 * Ad action that shows the ad WebView inside a transparent dialog fragment on an AdHostActivity
 * and loads its URL after a background fetch. show sizes the view by Android release and
 * orientation and replaces any fragment tagged dialog. It then starts an InterstitialLoader on a
 * new single-thread executor, which posts an InterstitialUrlLoader to the main thread. buildParams
 * picks one stored campaign ID at random and scales the requested width or height.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public final class InterstitialAction extends AdAction implements AdLauncher {
    /**
     * Package-private so InterstitialLoader can build AdParams from it.
     */
    Bundle params = null;

    public InterstitialAction(Bundle params) {
        super(AdType.REWARD_INTERSTATIAL_SI, "si");
        this.params = params;
    }

    @Override
    protected final String getVersion() {
        return "3.0";
    }

    @Override
    protected final String getUrl(Context context) throws AdException {
        return getDefaultUrl(context);
    }

    @Override
    public final void show(Activity activity) {
        FrameLayout container = new FrameLayout(activity);
        // Color.alpha(0) is 0, so the background colour is fully transparent.
        container.setBackgroundColor(Color.alpha(0));

        // ウエブビュー注入
        WebView webView = new AdWebView(activity);
        webView.setBackgroundColor(Color.alpha(0));
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        String Version = android.os.Build.VERSION.RELEASE;
        // Starts at 100 percent; release strings starting with "3." override it with 1.
        webView.setInitialScale(100);
        if (Version.startsWith("3.")) {
            webView.setInitialScale(1);
        }
        if (Version.equals("4.0.3") || Version.equals("4.0.4")) {
            webView.setBackgroundColor(Color.DKGRAY);
        }

        webView.setWebViewClient(new InterstitialWebViewClient(this, activity));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        String orientation = AdHelper.normalize(params.getString("orientation"));
        // Full-size layout unless the release starts with "3.", or starts with "4.4" in landscape;
        // those get wrap-content size centred horizontally. Example: 4.4.2 in landscape wraps,
        // while 4.4.2 in portrait fills.
        if (Version.startsWith("3.") != true && !(Version.startsWith("4.4") && "landscape".equals(orientation))) {
            container.addView(webView, layoutParams);
        } else {
            container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        }

        // Requires the host to be an AdHostActivity; any other Activity throws ClassCastException
        // here.
        AdHostActivity adHost = (AdHostActivity) activity;
        FragmentTransaction transaction = adHost.getSupportFragmentManager().beginTransaction();
        // Removing an existing dialog-tagged fragment in the same transaction leaves only the new
        // one, and addToBackStack lets Back undo it.
        Fragment prev = adHost.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }

        transaction.addToBackStack(null);

        AdDialogFragment dialog = new AdDialogFragment();
        Bundle createParams = new Bundle();
        createParams.putInt("style", DialogFragment.STYLE_NO_TITLE);
        dialog.setContentLayout(container);
        dialog.setArguments(createParams);
        dialog.show(transaction, "dialog");

        Executors.newSingleThreadExecutor().execute(new InterstitialLoader(this, activity, webView));
    }

    @Override
    protected final Map buildParams(Context context) {
        SortedMap query = new TreeMap();
        query.put("cross_media_id", String.valueOf(params.getInt("cross_media_id")));
        query.put("dialog", "1");
        // キャンペーンIDをランダムに1件選択
        AdHelper adHelper = new AdHelper(context);
        List campaignIds = adHelper.getCampaignIds();
        String cid = "";
        if (campaignIds.size() > 0) {
            Random rnd = new Random();
            // Read with get, not removed, and at most one is chosen; with no IDs, campaign_id is
            // left out.
            cid = (String) campaignIds.get(rnd.nextInt(campaignIds.size()));
        }

        if (cid != null && !"".equals(cid)) {
            query.put("campaign_id", cid);
        }

        String orientation = AdHelper.normalize(params.getString("orientation"));
        query.put("orientation", orientation);
        int width = params.getInt("width");
        int height = params.getInt("height");

        int scaledWidth = 0;
        int scaledHeight = 0;
        String Version = android.os.Build.VERSION.RELEASE;
        // Example: landscape with height 600 sends "330" (600 × 0.55, truncated), or on release
        // 4.4 the double "480.0" (600 × 0.8). Portrait with width 400 sends "220". If the 0.55
        // result truncates to 0, the key is omitted.
        if ("landscape".equals(orientation)) {
            scaledHeight = (int) (height * 0.55);
            if (scaledHeight != 0) {
                if (Version.startsWith("4.4")) {
                    query.put("height", String.valueOf(height * 0.8));
                } else {
                    query.put("height", String.valueOf(scaledHeight));
                }
            }

        } else if ("portrait".equals(orientation)) {
            scaledWidth = (int) (width * 0.55);
            if (scaledWidth != 0) {
                query.put("width", String.valueOf(scaledWidth));
            }
        }

        return query;
    }

    /**
     * インタースティシャル用パラメータを検証します
     *
     * @return パラメータが有効な場合true
     */
    @Override
    public final boolean isValid() {
        // valid starts true. A non-positive cross_media_id, or an orientation other than exactly
        // landscape or portrait, clears it.
        boolean valid = true;
        if (params != null) {
            // 広告メディアIDのチエック
            if (params.getInt("cross_media_id") <= 0) {
                valid = false;
                Log.e("appdriver-log", "media ID is need");
            }

            String orientation = params.getString("orientation");
            if (orientation == null || (!orientation.equals("landscape") && !orientation.equals("portrait"))) {
                valid = false;
                Log.e("appdriver-log", "orientation can not be : " + orientation);
            }
        } else {
            valid = false;
            Log.e("appdriver-log", "no enough parameters");
        }

        return valid;
    }

}
