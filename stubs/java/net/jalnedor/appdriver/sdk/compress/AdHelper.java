// Stand-in for the AppDriver SDK's helper: keeps the campaign IDs AdFetcher last fetched.
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the campaign IDs as one comma-separated preference string and splits it back, trimming
 * each ID and dropping blank ones.
 */
final class AdHelper {
    private final SharedPreferences prefs;

    AdHelper(Context context) {
        prefs = context.getSharedPreferences("net.jalnedor.appdriver.sdk", Context.MODE_PRIVATE);
    }

    List getCampaignIds() {
        List<String> ids = new ArrayList<>();
        for (String id : prefs.getString("campaign_ids", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    void setCampaignIds(String ids) {
        prefs.edit().putString("campaign_ids", ids).commit();
    }

    static String normalize(String value) {
        return value == null ? "" : value;
    }
}
