/*
 * Ad action that opens its request URL outside the app. show builds the URL, launches it with a
 * VIEW intent, and finishes the host activity whether or not the launch succeeds. buildParams
 * supplies the query keys in TreeMap sorted order. isValid requires positive media and campaign
 * IDs.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * クリック対象用広告を読み込み表示するActivityのストラテジ。
 * <pre>
 * 広告のURLを取得してアプリ間遷移(Intent)で表示する
 * </pre>
 */
public final class ClickAction extends AdAction implements AdLauncher {

    /**
     * Read with Bundle getters, so a missing int key yields 0 and fails isValid.
     */
    private final Bundle params;

    /**
     * c ストラテジ構築子
     *
     * @param params 広告パラメータ
     */
    public ClickAction(Bundle params) {
        super(AdType.REWARD_CLICK_C, "c");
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
    public final void show(Activity activity) throws AdException {
        try {
            String uri = getRequestUrl(activity);
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(uri));
            // 通常のインテントとして遷移
            activity.startActivity(intent);
        } finally {
            // In finally, so the host activity closes even if building the URL throws or no
            // activity handles the intent.
            activity.finish();
        }
    }

    @Override
    protected final Map buildParams(Context context) {
        SortedMap query = new TreeMap();
        // A missing media_id or campaign_id is sent as "0", since getInt defaults to 0.
        query.put("media_id", String.valueOf(params.getInt("media_id")));
        String identifier = params.getString("identifier");
        if (identifier != null) {
            query.put("identifier", identifier);
        }
        query.put("campaign_id", String.valueOf(params.getInt("campaign_id")));
        HashMap individual = (HashMap) params.getSerializable("individual");
        if (individual != null && params.containsKey("individual")) {
            // Merged after the fixed keys, so an individual entry with the same name replaces the
            // fixed value.
            query.putAll(convertIndividual(individual));
        }

        return query;
    }

    @Override
    public final boolean isValid() {
        boolean valid = false;
        if (params != null) {
            // 広告メディアIDのチエック
            if (params.getInt("media_id") <= 0) {
                // valid starts false and only a positive media_id sets it true; the campaign check
                // can then only clear it, so both must be positive. Example: media 5 with campaign
                // 0 gives false.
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
