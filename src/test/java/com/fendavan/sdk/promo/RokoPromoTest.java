/*
 * Tests RokoPromo against seeded promo codes and a campaign. start() signs in a fresh user, so a
 * single-use code used in one test is still unused in the next. lookUp and use wrap the lookup and
 * mark-as-used calls; lookUp returns the success data, while use returns the Got so the caller
 * picks ok() or failure().
 */
package com.fendavan.sdk.promo;

import static com.fendavan.sdk.SdkRun.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendavan.sdk.SdkRun;
import com.fendavan.sdk.SdkRun.Got;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.http.ResponseCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Promo code lookup, marking a code used, the user's code list and campaign info; the validity rules. */
@RunWith(RobolectricTestRunner.class)
public class RokoPromoTest {

    @Before
    public void start() {
        SdkRun.restart();
        Got user = new Got();
        // The nanoTime suffix makes the user name unique for each test.
        RokoAccount.setUser(RuntimeEnvironment.getApplication(), "b-promo-" + System.nanoTime(), null, null, user.as(ResponseCallback.class));
        user.ok();
    }

    private static Data lookUp(String code) {
        Got g = new Got();
        RokoPromo.loadPromoDiscountWithPromoCode(code, g.as(RokoPromo.CallbackDiscountLoaded.class));
        return g.<ResponsePromo>ok().data;
    }

    private static Got use(String code) {
        Got g = new Got();
        // Always marks with 40, 4 and LINK delivery; only the code varies between calls.
        RokoPromo.markPromoCodeAsUsed(code, 40, 4, RokoPromoDeliveryType.LINK, g.as(RokoPromo.CallbackPromoMarkedAsUsed.class));
        return g;
    }

    @Test
    public void lookUpUseListAndCampaign() {
        Data d = lookUp("WELCOME10");
        assertTrue(d.canBeUsed);
        assertEquals(10, d.value, 0);
        // Success is reported as the string SUCCESS, and a Promo.Used event is logged with the
        // code.
        assertEquals("SUCCESS", use("WELCOME10").ok());
        assertEquals("WELCOME10", event("_ROKO.Promo.Used").get("promoCode").getAsString());

        Got list = new Got(), campaign = new Got();
        RokoPromo.loadUserPromoCodes(list.as(RokoPromo.CallbackPromoCodes.class));
        List<String> codes = new ArrayList<>();
        for (RokoPromoCode c : list.<List<RokoPromoCode>>ok()) codes.add(c.promoCode);
        // The user's list includes TRAVEL5 but not ALICEVIP, the code validityRules shows is
        // reserved for another user.
        assertTrue(codes.toString(), codes.contains("TRAVEL5") && !codes.contains("ALICEVIP"));
        RokoPromo.loadPromoCampaignInfo(301, campaign.as(RokoPromo.CallbackLoadPromoCampaignInfo.class));
        assertEquals("WELCOME10", campaign.<ResponseCampaignInfo>ok().data.promoCode);
    }

    @Test
    public void validityRules() {
        assertEquals("expired", lookUp("SUMMER23").denyReason);
        assertEquals("notForThisUser", lookUp("ALICEVIP").denyReason);
        // Marking an expired code fails with 400, reported as a string.
        assertEquals("failure code: 400", use("SUMMER23").failure());
        use("WELCOME10").ok();
        assertFalse(lookUp("WELCOME10").canBeUsed); // single use
        assertEquals("alreadyUsed", lookUp("WELCOME10").denyReason);
        // A used code is refused when marked a second time.
        assertEquals("failure code: 400", use("WELCOME10").failure());
        Got none = new Got();
        RokoPromo.loadPromoDiscountWithPromoCode("B-NONE", none.as(RokoPromo.CallbackDiscountLoaded.class));
        // An unknown code fails with a ResponsePromo whose apiStatusCode is NotFound.
        assertEquals("NotFound", none.<ResponsePromo>failure().apiStatusCode);
    }
}
