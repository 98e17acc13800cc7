// Stand-in for Amazon Mobile Ads' AdError: the reason a load failed.
package com.amazon.device.ads;

public class AdError
{
    private final String message;

    AdError(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
