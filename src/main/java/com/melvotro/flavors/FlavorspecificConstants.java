/*
 * Compile-time feature switches for this app flavor, where each static final boolean turns one
 * screen, sharing option or service on or off. Because they are constants, code guarded by a false
 * flag can be left out when the app is compiled.
 */
package com.melvotro.flavors;

public class FlavorspecificConstants {

    public static final boolean USES_GCM = true;
    public static final boolean USES_PRIVACYPOLICY = false;
    public static final boolean USES_AGB = true;
    public static final boolean USES_PRIVACYPOLICYCHECK = false;
    public static final boolean USES_FAQ = true;
    public static final boolean USES_IMPRINT = true;
    public static final boolean USES_CHANGE_DATA = false;

    public static final boolean USES_CARD_INFOS = true;

    public static final boolean USES_CONTACT = true;
    public static final boolean USES_SHARE_FACEBOOK = true;
    public static final boolean USES_SHARE_EMAIL = true;
    public static final boolean USES_SHARE_STORE = true;

    public static final boolean USES_DIGITAL_CARD = false;
    public static final boolean HAS_TREASURE_MAP = false;
}
