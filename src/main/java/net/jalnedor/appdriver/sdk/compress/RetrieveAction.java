/*
 * Ad action that puts a full-screen WebView in the host activity and loads the request URL
 * synchronously in show, with a client that also gets the params bundle. Its query and checks
 * match ClickAction: media_id and campaign_id are always sent, and identifier only when non-null.
 * Both IDs must be positive.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * リトリーブ対象用広告を読み込み表示するActivityのストラテジ。
 * <pre>
 * 広告のURLを取得しWebViewの表示を行なう。
 * </pre>
 */
public final class RetrieveAction extends AdAction implements AdLauncher {

    private final Bundle params;

    /**
     * r ストラテジ構築子
     *
     * @param params 広告パラメータ
     */
    public RetrieveAction(Bundle params) {
        super(AdType.REWARD_RETRIEVE_R, "r");
        this.params = params;
    }

    @Override
    protected final String getVersion() {
        return "3.1";
    }

    @Override
    protected final String getUrl(Context context) throws AdException {
        return getDefaultUrl(context);
    }

    @Override
    public final void show(Activity activity) throws AdException {
        FrameLayout container = new FrameLayout(activity);
        WebView webView = new AdWebView(activity);
        //--Listener登録
        webView.setWebViewClient(new AdWebViewClient(activity, this.params));

        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The content view is set before the URL is built; an AdException from getRequestUrl
        // propagates to the caller of show.
        activity.setContentView(container);
        // パラメータ収集
        String uri = getRequestUrl(activity);
        // ウエブビューに反映
        webView.loadUrl(uri);
    }

    @Override
    protected final Map buildParams(Context context) {
        SortedMap query = new TreeMap();
        query.put("media_id", String.valueOf(params.getInt("media_id")));
        String identifier = params.getString("identifier");
        if (identifier != null) {
            query.put("identifier", identifier);
        }
        query.put("campaign_id", String.valueOf(params.getInt("campaign_id")));
        // Entries are merged only when the key exists and its value is non-null. They go in after
        // the fixed keys, so a matching name in individual replaces the fixed value.
        if (params.containsKey("individual")) {
            HashMap individual = (HashMap) params.getSerializable("individual");
            if (individual != null) {
                query.putAll(convertIndividual(individual));
            }
        }

        return query;
    }

    @Override
    public final boolean isValid() {
        // Example: media_id 4 with campaign_id 0 leaves valid false, since the campaign check runs
        // after the media check set it true.
        boolean valid = false;
        if (params != null) {
            // 広告メディアIDのチエック
            if (params.getInt("media_id") <= 0) {
                valid = false;
                Log.e("appdriver-log", "media ID is need");
            } else {
                valid = true;
            }

            if (params.getInt("campaign_id") <= 0) {
                valid = false;
                Log.e("appdriver-log", "campain ID is need");
            }
        } else {
            Log.e("appdriver-log", "no enough parameters");
        }

        return valid;
    }
}
