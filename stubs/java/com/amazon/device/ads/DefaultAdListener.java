// Stand-in for Amazon Mobile Ads' DefaultAdListener: callbacks of an AdLayout's load.
package com.amazon.device.ads;

public class DefaultAdListener
{
    public void onAdLoaded(Ad ad, AdProperties adProperties)
    {
    }

    public void onAdFailedToLoad(Ad ad, AdError error)
    {
    }
}
