// Stand-in for Amazon Mobile Ads' AdRegistration: holds the app key that loads need.
package com.amazon.device.ads;

public final class AdRegistration
{
    static String appKey;
    static int registrations;

    public static void setAppKey(String key)
    {
        appKey = key;
        registrations++;
    }
}
