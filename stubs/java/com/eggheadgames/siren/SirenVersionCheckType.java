// Stand-in for Siren's SirenVersionCheckType: when the version is checked.
package com.eggheadgames.siren;

public enum SirenVersionCheckType {
    IMMEDIATELY
}
