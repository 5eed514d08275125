/*
 * Tests RokoReferrals against seeded referral codes. The first test has a new user look up,
 * activate and complete a code. The second signs a user up with a code, redeems the resulting
 * discount, then logs in as the referrer to redeem the reward that redemption issued. signIn adds
 * a nanoTime suffix so each test gets a user with no earlier redemptions.
 */
package com.fendavan.sdk.referrals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendavan.sdk.SdkRun;
import com.fendavan.sdk.SdkRun.Got;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Referral codes (as recipient), referral discounts and rewards; the redemption rules. */
@RunWith(RobolectricTestRunner.class)
public class RokoReferralsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        SdkRun.restart();
    }

    private void signIn(String name, String code) {
        Got g = new Got();
        // The code argument is the referral code used at sign-up; null signs up without one.
        RokoAccount.setUser(ctx, name + System.nanoTime(), code, null, g.as(ResponseCallback.class));
        g.ok();
    }

    @Test
    public void recipientLooksUpActivatesAndCompletesACode() {
        signIn("b-rcp", null);
        Got info = new Got(), act = new Got(), done = new Got(), again = new Got(), own = new Got();
        RokoReferrals.loadDiscountInfoWithCode("BOB42", info.as(RokoReferrals.OnLoadDiscountInfoWithCode.class));
        // Compared with delta 0, so the recipient discount must be exactly 10.
        assertEquals(10, info.<ResponseDiscount>ok().data.recipientDiscount.discountValue, 0);
        RokoReferrals.activateDiscountWithCode("BOB42", act.as(RokoReferrals.OnActivateDiscountWithCode.class));
        // A positive objectId shows the activation was stored.
        assertTrue(act.<ResponseActivatedDiscount>ok().data.discount.objectId > 0);
        RokoReferrals.completeDiscountWithCode("BOB42", done.as(RokoReferrals.OnCompleteDiscountWithCode.class));
        done.ok();
        RokoReferrals.completeDiscountWithCode("BOB42", again.as(RokoReferrals.OnCompleteDiscountWithCode.class));
        // Completing the same code twice fails.
        assertEquals("failure code: 400", again.failure());
        RokoReferrals.activateDiscountWithCode(RokoAccount.getLoginUser(ctx).referralCode, own.as(RokoReferrals.OnActivateDiscountWithCode.class));
        // Activating the user's own referral code fails too.
        assertEquals("failure code: 400", own.failure());
    }

    @Test
    public void discountRedeemsOnceAndRewardsTheReferrer() {
        // Signing up with a code creates the activated discount listed below.
        signIn("b-dsc", "CAROL3");
        Got list = new Got(), info = new Got(), redeem = new Got(), twice = new Got(), issue = new Got();
        RokoReferrals.loadReferralDiscountsList(list.as(RokoReferrals.OnLoadReferralDiscountsList.class));
        // data is an array; the test uses its first discount.
        ResponseActivatedDiscountsList.Data d = list.<ResponseActivatedDiscountsList>ok().data[0];
        assertTrue(d.canBeUsed);
        // Clears the program on the cached user so loadInfo must fill it in again.
        RokoAccount.getLoginUser(ctx).referralProgram = null;
        RokoReferrals.loadInfo("CAROL3", true, true, info.as(RokoReferrals.OnGetReferralDiscountInfo.class));
        info.ok();
        assertNotNull("the program is not kept on the user", RokoAccount.getLoginUser(ctx).referralProgram);

        // Redeeming with the flag true also issues the referrer's reward, as the later 400 from
        // issueReferralReward shows.
        RokoReferrals.redeemReferralDiscount(d.objectId, true, redeem.as(RokoReferrals.OnRedeemReferralDiscount.class));
        redeem.ok();
        RokoReferrals.redeemReferralDiscount(d.objectId, twice.as(RokoReferrals.OnRedeemReferralDiscount.class));
        assertEquals(400, twice.<Response>failure().code);
        RokoReferrals.issueReferralReward(d.objectId, issue.as(RokoReferrals.OnIssueReferralReward.class));
        assertEquals(400, issue.<Response>failure().code); // issued with the redemption already

        Got login = new Got(), rewards = new Got(), use = new Got(), reuse = new Got(), left = new Got();
        // Logs out without a callback and pauses so it finishes before the referrer logs in.
        RokoAccount.logout(ctx, null);
        SdkRun.sleep(300);
        RokoAccount.login(ctx, "carol", "carol-pass", login.as(ResponseCallback.class));
        login.ok();
        RokoReferrals.loadReferralRewardList(true, true, rewards.as(RokoReferrals.OnGetReferralRewardList.class));
        Discount[] mine = rewards.<ResponseGetReferralRewardList>ok().data;
        // Takes the last reward in the list, the one this test just issued.
        Discount reward = mine[mine.length - 1];
        // The referrer's reward is exactly 5.
        assertEquals(5, reward.value, 0);
        RokoReferrals.redeemReferralReward(reward.objectId, use.as(RokoReferrals.OnRedeemReferralReward.class));
        use.ok();
        RokoReferrals.redeemReferralReward(reward.objectId, reuse.as(RokoReferrals.OnRedeemReferralReward.class));
        assertEquals(400, reuse.<Response>failure().code);
        RokoReferrals.loadReferralRewardList(true, true, left.as(RokoReferrals.OnGetReferralRewardList.class));
        // The redeemed reward no longer appears in the list.
        for (Discount r : left.<ResponseGetReferralRewardList>ok().data) assertTrue(r.objectId != reward.objectId);
        // Logs out at the end, because a restart keeps a logged-in session.
        RokoAccount.logout(ctx, null);
    }
}
