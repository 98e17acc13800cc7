// Stand-in for the AppDriver SDK's fetcher: asks the ad server for the cross media's campaign IDs
// (GET ad/campaigns, answered as comma-separated IDs) and keeps them for AdHelper.
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class AdFetcher {
    private final Activity activity;
    private final AdParams params;

    AdFetcher(Activity activity, AdParams params) {
        this.activity = activity;
        this.params = params;
    }

    /** Blocks; call it off the main thread. A failed fetch keeps the IDs fetched before. */
    void fetch() {
        try {
            String ids = get(AdAction.getServerUrl() + "ad/campaigns?cross_media_id=" + params.bundle.getInt("cross_media_id"));
            new AdHelper(activity).setCampaignIds(ids);
        } catch (IOException e) {
            Log.e("appdriver-log", "failed to fetch campaigns", e);
        }
    }

    static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
