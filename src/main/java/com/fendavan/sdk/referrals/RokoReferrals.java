package com.fendavan.sdk.referrals;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.http.Call;
import com.fendavan.sdk.http.Callback;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.annotations.GET;
import com.fendavan.sdk.http.annotations.POST;
import com.fendavan.sdk.http.annotations.Path;

/**
 * This class provides public API for all referral tasks
 */
public class RokoReferrals {

    /**
     * Created on first use by client() and reused after that. The API URL is read only at
     * creation, so later changes to the setting are not picked up.
     */
    private static ReferralAPI referralAPI;

    /**
     * Get all activated discounts list
     *
     * @param onLoadReferralDiscountsList callback that will be called when request is processed
     */
    public static void loadReferralDiscountsList(final OnLoadReferralDiscountsList onLoadReferralDiscountsList) {
        // With a null callback the call is still created, but nothing ever subscribes to it.
        Call<ResponseActivatedDiscountsList,Response> call = client().loadReferralDiscountsList();
        if(onLoadReferralDiscountsList != null) {
            call.subscribe(new Callback<ResponseActivatedDiscountsList, Response>() {
                @Override
                public void success(ResponseActivatedDiscountsList result) {
                    onLoadReferralDiscountsList.success(result);
                }

                @Override
                public void failure(Response response) {
                    // The caller receives only text built from the response code, such as "failure
                    // code: 404". The Response object itself is not passed on.
                    onLoadReferralDiscountsList.failure("failure code: " + response.code);
                }
            });
        }
    }

    /**
     * Mark referral discount as used
     *
     * @param discountId unique discount id
     * @param onMarkReferralDiscountAsUsed callback that will be called when request is processed
     */
    public static void markReferralDiscountAsUsed(long discountId, final OnMarkReferralDiscountAsUsed onMarkReferralDiscountAsUsed) {
        Call<BaseResponse,Response> call = client().markReferralDiscountAsUsed(discountId);
        if(onMarkReferralDiscountAsUsed != null) {
            call.subscribe(new Callback<BaseResponse, Response>() {
                @Override
                public void success(BaseResponse result) {
                    onMarkReferralDiscountAsUsed.success(result);
                }

                @Override
                public void failure(Response response) {
                    onMarkReferralDiscountAsUsed.failure("failure code: " + response.code);
                }
            });
        }
    }

    /**
     * Load referral discount info
     *
     * @param code referral discount code
     * @param onLoadDiscountInfoWithCode callback that will be called when request is processed
     */
    public static void loadDiscountInfoWithCode(String code, final OnLoadDiscountInfoWithCode onLoadDiscountInfoWithCode) {
        Call<ResponseDiscount,Response> call = client().loadDiscountInfoWithCode(code);
        if(onLoadDiscountInfoWithCode != null) {
            call.subscribe(new Callback<ResponseDiscount, Response>() {
                @Override
                public void success(ResponseDiscount result) {
                    onLoadDiscountInfoWithCode.success(result);
                }

                @Override
                public void failure(Response response) {
                    onLoadDiscountInfoWithCode.failure("failure code: " + response.code);
                }
            });
        }
    }

    /**
     * Activate referral discount
     *
     * @param code referral discount code
     * @param onActivateDiscountWithCode callback that will be called when request is processed
     */
    public static void activateDiscountWithCode(String code, final OnActivateDiscountWithCode onActivateDiscountWithCode) {
        Call<ResponseActivatedDiscount,Response> call = client().activateDiscountWithCode(code);
        if(onActivateDiscountWithCode != null) {
            call.subscribe(new Callback<ResponseActivatedDiscount, Response>() {
                @Override
                public void success(ResponseActivatedDiscount result) {
                    onActivateDiscountWithCode.success(result);
                }

                @Override
                public void failure(Response response) {
                    onActivateDiscountWithCode.failure("failure code: " + response.code);
                }
            });
        }
    }

    /**
     * Mark referral discount as completed (used)
     *
     * @param code referral discount code
     * @param onCompleteDiscountWithCode callback that will be called when request is processed
     */
    public static void completeDiscountWithCode(String code, final OnCompleteDiscountWithCode onCompleteDiscountWithCode) {
        Call<ResponseCompletedDiscount,Response> call = client().completeDiscountWithCode(code);
        if(onCompleteDiscountWithCode != null) {
            call.subscribe(new Callback<ResponseCompletedDiscount, Response>() {
                @Override
                public void success(ResponseCompletedDiscount result) {
                    onCompleteDiscountWithCode.success(result);
                }

                @Override
                public void failure(Response response) {
                    onCompleteDiscountWithCode.failure("failure code: " + response.code);
                }
            });
        }
    }

    /**
     * Get referral discount info
     *
     * @param referralCode referral discount code
     */
    public static void loadInfo(String referralCode, boolean activeOnly, boolean unusedOnly, final OnGetReferralDiscountInfo onGetReferralDiscountInfo) {
        Call<ResponseGetReferralDiscountInfo, Response> call = client().loadInfo(referralCode, activeOnly, unusedOnly);
        if(onGetReferralDiscountInfo != null) {
            call.subscribe(new Callback<ResponseGetReferralDiscountInfo, Response>() {
                @Override
                public void success(ResponseGetReferralDiscountInfo result) {
                    // The referral program is stored on the logged-in account only when the server
                    // sends data without an error message. The callback receives the result in all
                    // cases.
                    if (result.data != null && result.data.errorMessage == null) {
                        RokoAccount.getLoginUser(RokoMobi.getInstance().getApplicationContext()).referralProgram = result.data.referralProgram;
                    }
                    onGetReferralDiscountInfo.success(result);
                }

                @Override
                public void failure(Response result) {
                    // This callback and the ones below receive the raw failure Response instead of
                    // text.
                    onGetReferralDiscountInfo.failure(result);
                }
            });
        }
    }

    /**
     * Redeem referral discount
     *
     * @param discountId id of redeemed referral discount
     */
    public static void redeemReferralDiscount(long discountId, OnRedeemReferralDiscount onRedeemReferralDiscount) {
        // Defaults to redeeming the discount without issuing a reward.
        redeemReferralDiscount(discountId, false, onRedeemReferralDiscount);
    }

    /**
     * Redeem referral discount
     *
     * @param discountId id of redeemed referral discount
     * @param issueReward true if redeemed discount allows you to get a reward
     */
    public static void redeemReferralDiscount(long discountId, boolean issueReward, OnRedeemReferralDiscount onRedeemReferralDiscount) {
        // The caller's callback is subscribed directly, with no wrapping. Success and failure
        // therefore reach it exactly as the HTTP layer delivers them.
        client().redeemReferralDiscount(discountId, issueReward).subscribe(onRedeemReferralDiscount);
    }

    /**
     * Issue reward for a redeemed referral discount
     *
     * @param discountId id of redeemed discount so you can just issue reward for this discount
     */
    public static void issueReferralReward(long discountId, OnIssueReferralReward onIssueReferralReward) {
        // Issues the reward separately, for a discount that was redeemed without issueReward.
        client().issueReferralReward(discountId).subscribe(onIssueReferralReward);
    }

    /**
     * Get referral reward list for current user
     */
    public static void loadReferralRewardList(boolean activeOnly, boolean unusedOnly, OnGetReferralRewardList onGetReferralRewardList) {
        client().loadReferralRewardList(activeOnly, unusedOnly).subscribe(onGetReferralRewardList);
    }

    /**
     * Mark issued reward as used by id
     *
     * @param rewardId id of member reward
     */
    public static void redeemReferralReward(long rewardId, OnRedeemReferralReward onRedeemReferralReward) {
        client().redeemReferralReward(rewardId).subscribe(onRedeemReferralReward);
    }

    /**
     * Builds the client from the current apiUrl setting the first time it is needed.
     */
    private static ReferralAPI client() {
        if(referralAPI == null) {
            referralAPI = RokoHttp.client(RokoMobi.getSettings().apiUrl, ReferralAPI.class);
        }
        return referralAPI;
    }

    private interface ReferralAPI {
        @GET("/referrals/discounts")
        Call<ResponseActivatedDiscountsList,Response> loadReferralDiscountsList();

        @POST("/referrals/discounts/{discountId}/setUsedCmd")
        Call<BaseResponse,Response> markReferralDiscountAsUsed(@Path("discountId") long discountId);

        @GET("/referrals/referralCodes/{code}")
        Call<ResponseDiscount,Response> loadDiscountInfoWithCode(@Path("code") String code);

        @POST("/referrals/referralCodes/{code}/activateReferralCmd")
        Call<ResponseActivatedDiscount,Response> activateDiscountWithCode(@Path("code") String code);

        @POST("/referrals/referralCodes/{code}/completeReferralCmd")
        Call<ResponseCompletedDiscount,Response> completeDiscountWithCode(@Path("code") String code);

        @POST("/usersession/user/referral/getDiscountCmd?referralCode={code}&activeOnly={activeOnly}&unusedOnly={unusedOnly}")
        Call<ResponseGetReferralDiscountInfo,Response> loadInfo(
                @Path("code") String referralCode,
                @Path("activeOnly") boolean activeOnly,
                @Path("unusedOnly") boolean unusedOnly);

        /**
         * The hasReward placeholder is filled from the issueReward argument.
         */
        @POST("/usersession/user/referral/discounts/{discountId}/redeemDiscountCmd?issueReward={hasReward}")
        Call<BaseResponse,Response> redeemReferralDiscount(@Path("discountId") long discountId, @Path("hasReward") boolean hasReward);

        @POST("/usersession/user/referral/discounts/{discountId}/issueRewardCmd")
        Call<BaseResponse,Response> issueReferralReward(@Path("discountId") long discountId);

        @GET("/usersession/user/referral/rewards/?activeOnly={activeOnly}&unusedOnly={unusedOnly}")
        Call<ResponseGetReferralRewardList,Response> loadReferralRewardList(@Path("activeOnly") boolean activeOnly, @Path("unusedOnly") boolean unusedOnly);

        @POST("/usersession/user/referral/rewards/{rewardId}/redeemRewardCmd")
        Call<BaseResponse,Response> redeemReferralReward(@Path("rewardId") long rewardId);
    }

    /**
     * Failure callbacks typed with String receive the "failure code: N" text built in this class.
     */
    public interface OnLoadReferralDiscountsList extends Callback<ResponseActivatedDiscountsList, String> {

    }

    public interface OnMarkReferralDiscountAsUsed extends Callback<BaseResponse, String> {

    }

    public interface OnLoadDiscountInfoWithCode extends Callback<ResponseDiscount, String> {

    }

    public interface OnActivateDiscountWithCode extends Callback<ResponseActivatedDiscount, String> {

    }

    public interface OnCompleteDiscountWithCode extends Callback<ResponseCompletedDiscount, String> {

    }

    /**
     * Failure callbacks typed with Response receive the response unchanged.
     */
    public interface OnGetReferralDiscountInfo extends Callback<ResponseGetReferralDiscountInfo, Response> {

    }

    public interface OnRedeemReferralDiscount extends Callback<BaseResponse, Response> {

    }

    public interface OnGetReferralRewardList extends Callback<ResponseGetReferralRewardList, Response> {

    }

    public interface OnIssueReferralReward extends Callback<BaseResponse, Response> {

    }

    public interface OnRedeemReferralReward extends Callback<BaseResponse, Response> {

    }
}
