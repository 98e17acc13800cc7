// Stand-in for Amazon Mobile Ads' AdTargetingOptions: options sent with a load.
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Map;

public class AdTargetingOptions
{
    final Map<String, String> advancedOptions = new HashMap<>();

    public AdTargetingOptions setAdvancedOption(String key, String value)
    {
        advancedOptions.put(key, value);
        return this;
    }
}
