/*
 * Groups a referral program's info with the user's discount and builds a multi-line description of
 * them. Each nested part prints its own lines, and null parts are skipped.
 */
package com.fendavan.sdk.referrals;

public class ReferralProgram {

    public Info info;
    public Discount discount;

    @Override
    public String toString() {
        String desc = "";
        if(info != null) {
            desc += info.toString();
        }
        if(discount != null) {
            // The newline is added even when info was null, so the output can then start with a
            // blank line.
            desc += "\n" + discount.toString();
        }
        return desc;
    }

    /**
     * Info and DiscountDescription are non-static inner classes, so each instance needs an
     * enclosing instance of its outer class.
     */
    public class Info {

        public String name;
        public DiscountDescription discount;
        public DiscountDescription reward;

        @Override
        public String toString() {
            String desc = "";
            // The name line always prints and shows "null" when unset.
            desc += "name: " + name;
            if(discount != null) {
                desc += "\n" + discount.toString();
            }
            if(reward != null) {
                desc += "\n" + reward.toString();
            }
            return desc;
        }

        public class DiscountDescription {

            public boolean enabled;
            public double value;
            public String type;

            @Override
            public String toString() {
                String desc = "";
                desc += "enabled: " + enabled;
                desc += "\nvalue: " + value;
                desc += "\ntype: " + type;

                return desc;
            }
        }
    }
}
