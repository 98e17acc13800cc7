// Stand-in for the AMoAd SDK's ad result codes.
package com.amoad;

public enum Result
{
    Success,
    Failure,
    Empty,
}
