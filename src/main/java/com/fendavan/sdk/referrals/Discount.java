/*
 * Holds one referral discount's state flags, amount and kind, and prints them as newline-separated
 * lines after the base object's own text.
 */
package com.fendavan.sdk.referrals;

import com.fendavan.sdk.base.BaseObject;

public class Discount extends BaseObject {

    public boolean isActive;
    public boolean canBeUsed;
    public boolean enabled;
    public double value;
    public String type;

    @Override
    public String toString() {
        String desc = "";
        // The inherited description comes first, so these fields follow whatever BaseObject
        // prints.
        desc += super.toString();
        desc += "\nisActive: " + isActive;
        desc += "\ncanBeUsed: " + canBeUsed;
        desc += "\nenabled: " + enabled;
        desc += "\nvalue: " + value;
        desc += "\ntype: " + type;

        return desc;
    }
}
