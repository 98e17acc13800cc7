// Stand-in for the AMoAd SDK's utilities: the display scale SoundButton sizes itself by.
package com.amoad;

import android.content.Context;

final class AMoAdUtils
{
    static float getDisplayScale(Context context)
    {
        return context.getResources().getDisplayMetrics().density;
    }
}
