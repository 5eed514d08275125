/*
 * Models the reply to looking up a referral code. The data says whether the incentive is active
 * and gives its name and activation date, the recipient's and referrer's discounts, and the
 * referrer user's id. toString walks the tree top down; each level adds its own lines and skips
 * null children.
 */
package com.fendavan.sdk.referrals;

public class ResponseDiscount {

    public String apiStatusCode;

    public Data data;

    @Override
    public String toString() {
        String desc = "";
        desc += "apiStatusCode: " + apiStatusCode;
        if(data != null) {
            desc += "\n" + data.toString();
        }
        return desc;
    }

    public class Data {

        public Discount recipientDiscount;

        public Discount referralDiscount;

        public boolean isIncentiveActive;

        public String incentiveName;

        public String incentiveActivateDate;

        public User referrerUser;

        @Override
        public String toString() {
            String desc = "";

            // The two incentive lines and the activation date always print, showing "null" for
            // unset strings, while the three nested objects appear only when present.
            desc += "isIncentiveActive: " + isIncentiveActive;
            desc += "\nincentiveName: " + incentiveName;
            if(recipientDiscount != null) {
                desc += "\n" + recipientDiscount.toString();
            }
            if(referralDiscount != null) {
                desc += "\n" + referralDiscount.toString();
            }
            if(referrerUser != null) {
                desc += "\n" + referrerUser.toString();
            }
            // The date comes last, after any nested blocks, not next to the other incentive lines.
            desc += "\nincentiveActivateDate: " + incentiveActivateDate;

            return desc;
        }

        public class User {

            public long objectId;

            @Override
            public String toString() {
                String desc = "";
                desc += "objectId:" + objectId;
                return desc;
            }
        }

        public class Discount {

            public boolean isDiscountEnabled;

            public double discountValue;

            public String discountType;

            /**
             * limit is printed alongside discountValue, but no code here checks one against the
             * other.
             */
            public double limit;

            @Override
            public String toString() {
                String desc = "";
                desc += "isDiscountEnabled: " + isDiscountEnabled;
                desc += "\ndiscountValue: " + discountValue;
                desc += "\ndiscountType: " + discountType;
                desc += "\nlimit: " + limit;
                return desc;
            }
        }
    }
}
