/*
 * Prints the reward list reply as the base response followed by the rewards from
 * Arrays.deepToString, or "null" when absent.
 */
package com.fendavan.sdk.referrals;

import com.fendavan.sdk.base.BaseResponse;

import java.util.Arrays;

public class ResponseGetReferralRewardList extends BaseResponse {

    public Discount[] data;

    @Override
    public String toString() {
        return super.toString() + "\n" + Arrays.deepToString(data);
    }

}
