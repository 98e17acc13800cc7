// Stand-in for the AMoAd SDK's ad error kinds.
package com.amoad;

public enum AMoAdError
{
    LoadError,
    ClickError,
    RenderError,
}
