// Stand-in for Amazon Mobile Ads' AdProperties, handed to onAdLoaded.
package com.amazon.device.ads;

public class AdProperties
{
}
