/*
 * Models the reply to completing a discount: a status code plus data holding the discount's id and
 * the referrer user's id, printed as text.
 */
package com.fendavan.sdk.referrals;

public class ResponseCompletedDiscount {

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

    /**
     * Data and its inner types are non-static inner classes, so each exists only with an enclosing
     * instance.
     */
    public class Data {

        public Discount discount;

        public User referrerUser;

        @Override
        public String toString() {
            String desc = "";
            if(discount != null) {
                desc += discount.toString();
            }
            if(referrerUser != null) {
                // No separator is inserted, so the two ids run together on one line, e.g.
                // "objectId: 5objectId: 9".
                desc += referrerUser.toString();
            }
            return desc;
        }

        public class User {

            public long objectId;

            @Override
            public String toString() {
                String desc = "";
                desc += "objectId: " + objectId;
                return desc;
            }
        }

        public class Discount {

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
