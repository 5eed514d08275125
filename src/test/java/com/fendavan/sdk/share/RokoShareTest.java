/*
 * Tests the share component against an SDK backend reset by SdkRun.restart. One test builds a
 * RokoShare for a content id with a promo URL, shows its sheet under the tag "roko_share", shares
 * by email and checks the logged share and close events. The other signs a user in, builds a plain
 * and a referral controller through their factories, and waits until both have loaded a scheme
 * before checking the prompt texts and the referral content id.
 */
package com.fendavan.sdk.share;

import static com.fendavan.sdk.SdkRun.await;
import static com.fendavan.sdk.SdkRun.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.SdkRun;
import com.fendavan.sdk.SdkRun.Got;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.http.ResponseCallback;
import com.talrivel.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share sheet, its controller factories, and how a shared promo link is logged. */
@RunWith(RobolectricTestRunner.class)
public class RokoShareTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shareSheetSendsAPromoLinkByMail() {
        SdkRun.restart();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The content id "b-gift-1" is the value the Close event must carry when the sheet is
        // dismissed.
        RokoShare share = new RokoShare(host, "b-gift-1");
        share.contentURL = "https://go.talrivel.example/welcome10";
        share.show(host);
        AppRun.idle();
        RokoShareViewController sheet = (RokoShareViewController) host.getFragmentManager().findFragmentByTag("roko_share");
        // The grid is read only once the sheet's view exists and is visible.
        await("the share sheet shows nothing", () -> sheet.getView() != null && sheet.getView().getVisibility() == View.VISIBLE);
        GridView channels = sheet.getView().findViewById(R.id.share_channel);
        // Cleared after the sheet is shown, so the email click must build its text with no preview
        // section.
        share.shareScheme.preview = null; // a scheme may come without a preview section
        channels.performItemClick(channels.getAdapter().getView(0, null, channels), 0, 0); // email
        // The chooser is started from the host activity and wraps the send intent under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        String text = String.valueOf(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertTrue(text, text.contains("Have a look at this on Talrivel") && text.contains(share.contentURL));
        event("_ROKO.Share.Shared", "contentTitle", "WELCOME10"); // logged as a promo share
        // Dismissing the sheet must log a Close event tagged with the same content id.
        sheet.dismiss();
        event("_ROKO.Share.Close", "contentId", "b-gift-1");
    }

    @Test
    public void controllerFactoriesLoadTheirScheme() {
        SdkRun.restart();
        Got user = new Got();
        // Signing in first matters because the referral controller takes its content id from the
        // login user's referral code.
        RokoAccount.setUser(app, "b-shr" + System.nanoTime(), null, null, user.as(ResponseCallback.class));
        user.ok();
        RokoShareViewController plain = RokoShareViewController.buildControllerWithContentId("b-gift-2", app);
        RokoShareViewController referral = RokoShareViewController.buildReferralShareController(app);
        // Both schemes load asynchronously, so the test waits until each manager has one.
        await("no schemes", () -> plain.shareManager.shareScheme != null && referral.shareManager.shareScheme != null);
        assertEquals("Share with", plain.shareManager.shareScheme.preview.promptText);
        assertEquals("Invite with", referral.shareManager.shareScheme.preview.promptText);
        assertEquals(RokoAccount.getLoginUser(app).referralCode, referral.shareManager.contentId);
    }
}
