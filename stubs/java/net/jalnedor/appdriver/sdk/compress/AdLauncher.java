// Stand-in for the AppDriver SDK's launcher: an action that shows its ad in a host activity.
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;

public interface AdLauncher {
    void show(Activity activity) throws AdException;

    boolean isValid();
}
