/*
 * Ad action that puts a full-screen WebView in the host activity and loads the request URL only
 * after a background fetch. show installs the view at once, then hands a CrossWallLoader to a new
 * single-thread executor. That loader fetches and posts a CrossWallUrlLoader to the main thread to
 * load the URL. buildParams fixes dialog to 1 and picks up to two stored campaign IDs at random.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * XIクロスウオール用広告を読み込み表示するActivityのストラテジ。
 * <pre>
 * 広告URLをWebViewにロードしActivityに表示する
 * </pre>
 */
public final class CrossWallAction extends AdAction implements AdLauncher {

    /**
     * Package-private so CrossWallLoader can build AdParams from the same bundle.
     */
    final Bundle params;

    /**
     * xi ストラテジ構築子
     *
     * @param params 広告パラメータ
     */
    public CrossWallAction(Bundle params) {
        super(AdType.REWARD_CROSSWALL_XI, "xi");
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
        // ウエブビューコンテナ
        FrameLayout container = new FrameLayout(activity);
        // ウエブビュー注入
        WebView webView = new AdWebView(activity);

        // This client gets no params bundle, unlike the ones built in IndexAction and
        // RetrieveAction.
        WebViewClient client = new AdWebViewClient(activity);
        webView.setWebViewClient(client);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(webView, layoutParams);
        // ホストウインドウにコンテナ設定
        activity.setContentView(container);
        // 別スレッドで広告を取得してからウエブビューURLをロード
        Executors.newSingleThreadExecutor().execute(new CrossWallLoader(this, activity, webView));
    }

    @Override
    protected final Map buildParams(Context context) {
        SortedMap query = new TreeMap();
        query.put("cross_media_id", String.valueOf(params.getInt("cross_media_id")));
        query.put("dialog", "1");
        // キャンペーンIDをランダムに最大2件選択
        AdHelper adHelper = new AdHelper(context);
        List campaignIds = adHelper.getCampaignIds();
        String cid = "";
        if (campaignIds.size() > 0) {
            Random rnd = new Random();
            // Removing the chosen entry means the second pick cannot take the same list entry.
            // Example: IDs "7", "9", "12" may yield "9-7". A single ID yields just that ID, and
            // none yields an empty campaign_id.
            cid = (String) campaignIds.remove(rnd.nextInt(campaignIds.size()));
            if (campaignIds.size() > 0) {
                cid = cid + "-" + campaignIds.remove(rnd.nextInt(campaignIds.size()));
            }
        }
        query.put("campaign_id", cid);

        return query;
    }

    @Override
    public final boolean isValid() {
        boolean valid = false;
        if (params != null) {
            // 広告メディアIDのチエック
            if (params.getInt("cross_media_id") <= 0) {
                Log.e("appdriver-log", "media ID is need");
            } else {
                valid = true;
            }
        } else {
            Log.e("appdriver-log", "no enough parameters");
        }

        return valid;
    }
}
