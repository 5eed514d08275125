/*
 * Models the reply that lists activated discounts: a status code and an array of entries. Each
 * entry names the user and the ambassador user and gives the discount's amount, limit and state.
 * toString chains down the tree, with each entry printing its own lines and each user printing
 * only its id.
 */
package com.fendavan.sdk.referrals;

import java.util.Arrays;

public class ResponseActivatedDiscountsList {

    public String apiStatusCode;

    public Data[] data;

    @Override
    public String toString() {
        String desc = "";
        desc += "apiStatusCode: " + apiStatusCode;
        if(data != null) {
            // deepToString wraps the entries in brackets separated by ", " and prints "null" for
            // null entries. No newline comes before it, so the list follows the status code on the
            // same line, e.g. "apiStatusCode: 200[...]".
            desc += Arrays.deepToString(data);
        }
        return desc;
    }

    public class Data {

        public User user;

        public User ambassadorUser;

        public double value;

        public String type;

        public double limit;

        public boolean isRegistrationUser;

        public boolean canBeUsed;

        public String createDate;

        public long objectId;

        @Override
        public String toString() {
            String desc = "";

            if(user != null) {
                // When user is null, the text starts with "\nvalue", which gives a blank first
                // line.
                desc += user.toString();
            }

            if(ambassadorUser != null) {
                desc += "\n" + ambassadorUser.toString();
            }

            desc += "\nvalue: " + value;
            desc += "\ntype: " + type;
            desc += "\nlimit: " + limit;
            desc += "\nisRegistrationUser: " + isRegistrationUser;
            desc += "\ncanBeUsed: " + canBeUsed;
            desc += "\ncreateDate: " + createDate;
            desc += "\nobjectId: " + objectId;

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
    }
}
