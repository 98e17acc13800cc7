// Stand-in for Amazon Mobile Ads' Ad: what a listener is told about.
package com.amazon.device.ads;

public interface Ad
{
}
