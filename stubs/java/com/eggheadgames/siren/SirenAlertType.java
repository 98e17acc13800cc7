// Stand-in for Siren's SirenAlertType: how an available update is to be announced.
package com.eggheadgames.siren;

public enum SirenAlertType {
    FORCE, SKIP, NONE
}
