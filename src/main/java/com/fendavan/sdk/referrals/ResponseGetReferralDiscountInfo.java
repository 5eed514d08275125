/*
 * Models the reply to a referral code info request: the base response plus data holding either the
 * referral program or an error message.
 */
package com.fendavan.sdk.referrals;

import com.fendavan.sdk.base.BaseResponse;

public class ResponseGetReferralDiscountInfo extends BaseResponse {

    public Data data;

    @Override
    public String toString() {
        String desc = "";
        if(data != null) {
            desc += data.toString();
        }
        // The base text and the data text are always joined by a newline, so a null data leaves a
        // trailing newline.
        return super.toString() + "\n" + desc;
    }

    public class Data {
        public ReferralProgram referralProgram;

        public String errorMessage;

        @Override
        public String toString() {
            String desc = "";
            if(referralProgram != null) {
                desc += referralProgram.toString();
            }
            desc += "\nerrorMessage: " + errorMessage;
            return desc;
        }
    }
}
