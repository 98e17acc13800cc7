/*
 * Static entry points that forward each call to the AdManager singleton, with showWithOptions also
 * passing an ADAServiceOption.
 */
package net.jalnedor.appdriver.sdk;

import android.app.Activity;

import java.util.Map;

import net.jalnedor.appdriver.sdk.compress.AdManager;

public final class ADAService {
    public static int sdkVersionCode = 8595;

    public static void show(final Activity activity, final int type, final String category) {
        AdManager.getInstance().show(activity, type, category);
    }

    public static void showWithOptions(final Activity activity, final int type, final String category, final ADAServiceOption option) {
        AdManager.getInstance().show(activity, type, category, option);
    }

    public static void configure(final Map params) {
        // The returned instance is discarded; only this call's side effects matter before the
        // static configure.
        AdManager.getInstance();
        AdManager.configure(params);
    }
}
