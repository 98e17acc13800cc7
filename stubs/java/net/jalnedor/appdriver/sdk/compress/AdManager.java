// Stand-in for the AppDriver SDK's ad manager: keeps the configured parameters and shows an ad of
// a type in an AdHostActivity; a scheme-tracking request is sent from a worker thread instead.
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import net.jalnedor.appdriver.sdk.ADAServiceOption;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Copies the static configuration into a fresh Bundle on each show call and adds the category as
 * "identifier". Scheme tracking then goes out on a new single-thread executor; any other type
 * starts AdHostActivity, which maps the ordinal back to a launcher through createLauncher.
 * Configured values must be Serializable, or the copy fails with a cast error.
 */
public final class AdManager {
    private static final AdManager instance = new AdManager();
    private static final Map<Object, Object> configuration = new HashMap<>();

    public static AdManager getInstance() {
        return instance;
    }

    /** Parameters every ad is requested with (media_id, cross_media_id, orientation ...). */
    public static void configure(Map params) {
        configuration.putAll(params);
    }

    public void show(Activity activity, int type, String category) {
        show(activity, type, category, null);
    }

    /** The category is sent as the identifier. The option's fields are not used here. */
    public void show(Activity activity, int type, String category, ADAServiceOption option) {
        Bundle params = new Bundle();
        for (Map.Entry<Object, Object> entry : configuration.entrySet()) {
            params.putSerializable(String.valueOf(entry.getKey()), (Serializable) entry.getValue());
        }
        if (category != null) {
            params.putString("identifier", category);
        }
        if (type == AdType.REWARD_SCHEME_TRACKING_N.ordinal()) {
            track(activity.getApplicationContext(), new SchemeTrackingAction(params));
            return;
        }
        activity.startActivity(new Intent(activity, AdHostActivity.class).putExtra("type", type).putExtra("params", params));
    }

    private static void track(final Context context, final SchemeTrackingAction action) {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdFetcher.get(action.getRequestUrl(context));
                } catch (AdException | IOException e) {
                    Log.e("appdriver-log", "failed to send tracking", e);
                }
            }
        });
    }

    static AdLauncher createLauncher(int type, Bundle params) {
        // Out-of-range ordinals, including the -1 that AdHostActivity reads when the extra is
        // absent, give null.
        if (type < 0 || type >= AdType.values().length) {
            return null;
        }
        switch (AdType.values()[type]) {
            case REWARD_CLICK_C:
                return new ClickAction(params);
            case REWARD_CROSSWALL_XI:
                return new CrossWallAction(params);
            case REWARD_INDEX_I:
                return new IndexAction(params);
            case REWARD_INTERSTATIAL_SI:
                return new InterstitialAction(params);
            case REWARD_RETRIEVE_R:
                return new RetrieveAction(params);
            default:
                return null;
        }
    }
}
