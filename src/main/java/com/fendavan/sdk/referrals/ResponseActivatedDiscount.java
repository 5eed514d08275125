/*
 * Models the reply to activating a discount: a status code plus a nested discount that holds only
 * its object id, all printed as lines.
 */
package com.fendavan.sdk.referrals;

public class ResponseActivatedDiscount {

    public String apiStatusCode;

    public Discount data;

    @Override
    public String toString() {
        String desc = "";
        desc += "apiStatusCode: " + apiStatusCode;
        if(data != null) {
            desc += "\n" + data.toString();
        }
        return desc;
    }

    public class Discount {

        public Data discount;

        @Override
        public String toString() {
            // Unlike the outer toString, this delegates without a null check, so discount must be
            // set before printing.
            return discount.toString();
        }

        public class Data {

            public long objectId;

            @Override
            public String toString() {
                String desc = "";
                desc += "objectId: " + objectId;
                return desc;
            }
        }
    }
}
