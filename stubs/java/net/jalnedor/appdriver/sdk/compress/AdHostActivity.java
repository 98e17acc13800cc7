// Stand-in for the AppDriver SDK's host activity: shows the ad of the type AdManager started it
// with, and closes when the ad's parameters are not valid.
package net.jalnedor.appdriver.sdk.compress;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

public class AdHostActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdLauncher launcher = AdManager.createLauncher(getIntent().getIntExtra("type", -1), getIntent().getBundleExtra("params"));
        if (launcher == null || !launcher.isValid()) {
            finish();
            return;
        }
        try {
            launcher.show(this);
        } catch (AdException e) {
            Log.e("appdriver-log", "failed to show ad", e);
            finish();
        }
    }
}
