/*
 * Ad action that shows a WebView in the host activity and loads the request URL synchronously on
 * the calling thread. buildContainer creates the container, WebView and client once and caches
 * them, so later calls return the same view. buildParams adds item fields only when an item
 * identifier is given. isValid checks the media ID and the item price.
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

public final class IndexAction extends AdAction implements AdLauncher {
    private final Bundle params;
    /**
     * Lazily created by buildContainer and reused afterwards; the URL is loaded only when it is
     * first created.
     */
    private FrameLayout container;

    public IndexAction(Bundle params) {
        super(AdType.REWARD_INDEX_I, "i");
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
        activity.setContentView(buildContainer(activity));
    }

    public final FrameLayout buildContainer(Activity activity) throws AdException {
        // ウエブビューコンテナ
        if (container == null) {
            container = new FrameLayout(activity);
            // ウエブビュー注入
            WebView webView = new AdWebView(activity);
            //--Listener登録
            webView.setWebViewClient(new AdWebViewClient(activity, this.params));

            container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // パラメータ収集
            String uri = getRequestUrl(activity);
            // ウエブビューに反映
            webView.loadUrl(uri);
        }

        return container;
    }

    @Override
    protected final Map buildParams(Context context) {
        SortedMap query = new TreeMap();
        query.put("media_id", String.valueOf(params.getInt("media_id")));
        // The identifier passes through AdHelper.normalize and is always added, unlike ClickAction
        // and RetrieveAction, which omit a null identifier.
        query.put("identifier", AdHelper.normalize(params.getString("identifier")));
        String item = params.getString("item_identifier");
        // Item fields are sent together only for a non-empty item_identifier. item_price comes
        // from getInt, so a missing one is 0 before normalizing.
        if (item != null && !"".equals(item)) {
            query.put("item_identifier", item);
            query.put("item_price", AdHelper.normalize(String.valueOf(params.getInt("item_price"))));
            query.put("item_name", AdHelper.normalize(params.getString("item_name")));
            query.put("item_image", AdHelper.normalize(params.getString("item_image")));
        }

        if (params.containsKey("individual")) {
            HashMap individual = (HashMap) params.getSerializable("individual");
            if (individual != null) {
                // Merged last, so an individual entry with the same name as a fixed key replaces
                // it.
                query.putAll(convertIndividual(individual));
            }
        }

        return query;
    }

    @Override
    public final boolean isValid() {
        // valid starts true and any failed check clears it. Example: media_id 3 with
        // item_identifier set and item_price -1 fails. With no item_identifier, the price is not
        // checked.
        boolean valid = true;
        if (params != null) {
            // 広告メディアIDのチエック
            if (params.getInt("media_id") <= 0) {
                valid = false;
                Log.e("appdriver-log", "media ID is need");
            }

            if (params.getString("item_identifier") != null && !params.getString("item_identifier").equals("")) {
                if (params.getInt("item_price") < 0) {
                    valid = false;
                    Log.e("appdriver-log", "item price can not less than 0");
                }
            }
        } else {
            valid = false;
            Log.e("appdriver-log", "no enough parameters");
        }

        return valid;
    }
}
