// Stand-in for the AMoAd SDK's native-ad listener, with the one callback NativeListener forwards.
package com.amoad;

import android.view.View;

public interface AMoAdNativeListener
{
    void onAdReady(String sdkVersion, String appId, View view);
}
