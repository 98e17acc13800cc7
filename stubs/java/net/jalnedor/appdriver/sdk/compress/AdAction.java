// Stand-in for the AppDriver SDK's action base: builds an action's request URL on the ad server.
// The server is the setting "appdriver.url" (a system property), by default the host below.
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.net.Uri;

import net.jalnedor.appdriver.sdk.ADAService;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class AdAction {
    private final AdType type;
    private final String name;

    protected AdAction(AdType type, String name) {
        this.type = type;
        this.name = name;
    }

    static String getServerUrl() {
        return System.getProperty("appdriver.url", "https://appdriver.example/");
    }

    protected abstract String getVersion();

    protected abstract String getUrl(Context context) throws AdException;

    protected abstract Map buildParams(Context context);

    String getDefaultUrl(Context context) throws AdException {
        return getServerUrl() + "ad/" + name;
    }

    /** The action's URL with its parameters sorted by key, then the action and SDK versions. */
    String getRequestUrl(Context context) throws AdException {
        Uri.Builder builder = Uri.parse(getUrl(context)).buildUpon();
        for (Object entry : new TreeMap<Object, Object>(buildParams(context)).entrySet()) {
            Map.Entry param = (Map.Entry) entry;
            builder.appendQueryParameter(String.valueOf(param.getKey()), String.valueOf(param.getValue()));
        }
        builder.appendQueryParameter("v", getVersion());
        builder.appendQueryParameter("sdk", String.valueOf(ADAService.sdkVersionCode));
        return builder.build().toString();
    }

    /** The caller's own values go out as individual[key]. */
    Map convertIndividual(HashMap individual) {
        SortedMap converted = new TreeMap();
        for (Object entry : individual.entrySet()) {
            Map.Entry value = (Map.Entry) entry;
            converted.put("individual[" + value.getKey() + "]", String.valueOf(value.getValue()));
        }
        return converted;
    }
}
