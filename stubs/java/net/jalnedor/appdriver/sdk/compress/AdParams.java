// Stand-in for the AppDriver SDK's fetch parameters: the action's parameter bundle.
package net.jalnedor.appdriver.sdk.compress;

import android.os.Bundle;

final class AdParams {
    final Bundle bundle;

    AdParams(Bundle bundle) {
        this.bundle = bundle;
    }
}
