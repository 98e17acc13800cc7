// Stand-in for Siren's SirenSupportedLocales: the language of the update texts.
package com.eggheadgames.siren;

public enum SirenSupportedLocales {
    JA
}
