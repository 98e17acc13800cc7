// Stand-in for the AppDriver SDK's ad types. ADAService's type argument is a type's ordinal.
package net.jalnedor.appdriver.sdk.compress;

public enum AdType {
    REWARD_CLICK_C,
    REWARD_CROSSWALL_XI,
    REWARD_INDEX_I,
    REWARD_INTERSTATIAL_SI,
    REWARD_RETRIEVE_R,
    REWARD_SCHEME_TRACKING_N,
}
