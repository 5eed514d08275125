/*
 * Lists the supported link kinds, each paired with a lowercase string, and converts in both
 * directions.
 */
package com.fendavan.sdk.links;

public enum RokoLinkType {
    REFERRAL    ("referral"),
    SHARE       ("share"),
    PROMO       ("promo");

    private String typeAsString;

    RokoLinkType(String typeAsString) {
        this.typeAsString = typeAsString;
    }

    public String getTypeAsString() {
        return typeAsString;
    }

    /**
     * Case-insensitive lookup; for example "Share" yields SHARE, while null or unknown text yields
     * null instead of throwing.
     */
    public static RokoLinkType getByString(String str) {
        if (REFERRAL.typeAsString.equalsIgnoreCase(str)) {
            return REFERRAL;
        } else if (SHARE.typeAsString.equalsIgnoreCase(str)) {
            return SHARE;
        } else if (PROMO.typeAsString.equalsIgnoreCase(str)) {
            return PROMO;
        }
        return null;
    }
}
