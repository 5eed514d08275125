package com.fendavan.sdk.referrals.invite;

import static com.fendavan.sdk.SdkRun.await;
import static com.fendavan.sdk.SdkRun.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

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

/** J24: the invite-friends screen and its share screen, which sends a referral link. */
@RunWith(RobolectricTestRunner.class)
public class RokoInviteFriendsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static View shown(Activity host, String tag) {
        AppRun.idle();
        DialogFragment f = (DialogFragment) host.getFragmentManager().findFragmentByTag(tag);
        await(tag + " never shows", () -> f.getView() != null && f.getView().getVisibility() == View.VISIBLE);
        return f.getView();
    }

    @Test
    public void inviteScreenSharesAReferralLink() {
        SdkRun.restart();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RokoInviteFriends.show(host); // anonymous: refused
        AppRun.idle();
        assertEquals(null, host.getFragmentManager().findFragmentByTag("roko_referrals_invite"));
        Got user = new Got();
        RokoAccount.setUser(app, "b-inv" + System.nanoTime(), null, null, user.as(ResponseCallback.class));
        user.ok();
        String code = RokoAccount.getLoginUser(app).referralCode;

        RokoInviteFriends.show(host);
        View invite = shown(host, "roko_referrals_invite");
        await("no headline", () -> ((TextView) invite.findViewById(R.id.headline_text)).getText().toString().startsWith("Invite friends"));
        invite.findViewById(R.id.share_button).performClick();

        View share = shown(host, "roko_referrals_share");
        await("no channels", () -> ((GridView) share.findViewById(R.id.share_channel)).getAdapter() != null);
        GridView channels = share.findViewById(R.id.share_channel);
        assertEquals(5, channels.getAdapter().getCount());
        shadowOf(app).clearNextStartedActivities();
        channels.performItemClick(channels.getAdapter().getView(1, null, channels), 1, 1); // sms
        Intent[] sms = new Intent[1];
        await("no SMS opens", () -> (sms[0] = shadowOf(app).getNextStartedActivity()) != null);
        Intent sent = sms[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String text = String.valueOf(sent == null ? sms[0].getStringExtra("sms_body") : sent.getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertTrue(text, text.contains("https://go.talrivel.example/"));
        assertTrue(AppRun.sdk.state("links").stream().anyMatch(l -> l.has("referralCode") && code.equals(l.get("referralCode").getAsString())));
        event("_ROKO.Share.Shared", "contentId", code);
    }
}
