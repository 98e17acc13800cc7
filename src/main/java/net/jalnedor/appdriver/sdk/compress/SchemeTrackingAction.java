/*
 * Ad action that does not implement AdLauncher and defines no show. It only builds a query with
 * media_id, a normalized identifier, campaign_id and a fixed advertisement value of track, plus
 * any individual entries.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class SchemeTrackingAction extends AdAction {
    private final Bundle params;

    public SchemeTrackingAction(Bundle params) {
        super(AdType.REWARD_SCHEME_TRACKING_N, "n");
        this.params = params;
    }

    @Override
    protected final String getVersion() {
        return "3.2";
    }

    @Override
    protected final String getUrl(Context context) throws AdException {
        return getDefaultUrl(context);
    }

    @Override
    protected final Map buildParams(Context context) {
        SortedMap query = new TreeMap();
        query.put("media_id", String.valueOf(params.getInt("media_id")));
        query.put("identifier", AdHelper.normalize(params.getString("identifier")));
        query.put("campaign_id", String.valueOf(params.getInt("campaign_id")));
        // Individual entries are merged after this key, so an entry named advertisement would
        // replace track.
        query.put("advertisement", "track");

        if (params.containsKey("individual")) {
            HashMap individual = (HashMap) params.getSerializable("individual");
            if (individual != null) {
                query.putAll(convertIndividual(individual));
            }
        }

        return query;
    }
}
