/*
 * Covers RokoLinks: creating a named share link and resolving it back, rejecting malformed or
 * unknown vanity links, and the install-referrer broadcast. Each call reports through a Got
 * adapted to the callback interface, and results are checked against data seeded in the backend
 * and against the events the SDK logs.
 */
package com.fendavan.sdk.links;

import static com.fendavan.sdk.SdkRun.await;
import static com.fendavan.sdk.SdkRun.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.fendavan.sdk.SdkRun;
import com.fendavan.sdk.SdkRun.Got;
import com.fendavan.sdk.referrals.RokoInstallReferrer;
import com.fendavan.sdk.share.RokoShareChannelType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

/** Creating a link, resolving a vanity link, and the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class RokoLinksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        SdkRun.restart();
    }

    @Test
    public void createdLinkResolvesWithItsSettings() throws Exception {
        Got made = new Got(), opened = new Got();
        // The settings map {page: 3} travels with the link and comes back when it resolves.
        RokoLinks.createLinkWithName("B gift", RokoLinkType.SHARE, "https://talrivel.example/gift/7", RokoShareChannelType.SMS, null,
                Collections.singletonMap("page", 3), made.as(RokoLinks.CallbackCreateLink.class));
        String link = made.<ResponseCreateLink>ok().data.link;
        // The link itself is the assertion message, so a failure shows what came back.
        assertTrue(link, link.startsWith("https://go.talrivel.example/"));

        // Resolves via an ACTION_VIEW intent with an added query parameter, as a tapped link would
        // arrive; the match must still succeed.
        RokoLinks.getByVanityLinkCmd(app, new Intent(Intent.ACTION_VIEW, Uri.parse(link + "?utm=sms")), opened.as(RokoLinks.CallbackVanityLink.class));
        ResponseVanityLink.Data d = opened.<ResponseVanityLink>ok().data;
        assertEquals("https://talrivel.example/gift/7", d.target);
        assertEquals("sms", d.channel.name);
        // The value comes back parsed from JSON as the Double 3.0, not an Integer.
        assertEquals(3.0, d.advancedSettings.get("page"));
        assertEquals("B gift", event("_ROKO.DeepLink.Clicked").get("linkName").getAsString());
        // Both responses must be Serializable; writeObject throws NotSerializableException
        // otherwise.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new Object[]{made.ok(), opened.ok()}); // e.g. into a Bundle
    }

    @Test
    public void vanityLinkParsing() {
        // The arrays pair by index: each bad input with text its failure message must contain.
        String[] bad = {"https://go.talrivel.example/", "https://go.talrivel.example", "not a link", "https://go.talrivel.example/b-none?x=1"};
        String[] why = {"without parameters", "without parameters", "without parameters", "NotFound"};
        for (int i = 0; i < bad.length; i++) {
            Got g = new Got();
            RokoLinks.getByVanityLinkCmd(app, bad[i], g.as(RokoLinks.CallbackVanityLink.class));
            // Failures on this path are reported as a String message.
            assertTrue(bad[i], g.<String>failure().contains(why[i]));
        }
        Got promo = new Got(), ref = new Got();
        RokoLinks.getByVanityLinkCmd(app, "https://go.talrivel.example/welcome10?a=1&b=2", promo.as(RokoLinks.CallbackVanityLink.class));
        // The path welcome10 resolves to promo code WELCOME10 despite the query parameters.
        assertEquals("WELCOME10", promo.<ResponseVanityLink>ok().data.promoCode);
        // An unknown referral code makes link creation fail with this exact message.
        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, null, "B-NO-SUCH", null, ref.as(RokoLinks.CallbackCreateLink.class));
        assertEquals("Failure! Response code: 400", ref.failure());
    }

    @Test
    public void installReferrerOpensTheLinkedPage() {
        shadowOf(app).clearNextStartedActivities();
        // Calls the receiver directly with a referrer extra, as the INSTALL_REFERRER broadcast
        // would deliver it.
        new RokoInstallReferrer().onReceive(app, new Intent(RokoLinks.INSTALL_REFERRER).putExtra("referrer", "702"));
        Intent[] next = new Intent[1];
        // The receiver's work completes asynchronously, so the test polls for the started
        // activity.
        await("the referrer's page never opens", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.rokomobi.ROKO_INSTALL_REFERRER", next[0].getAction());
        assertEquals("702", next[0].getStringExtra("objectId"));
        // The referral code is not in the incoming intent; it comes from what the backend returns
        // for link 702.
        assertEquals("ALICE7", next[0].getStringExtra("referralCode"));
        assertEquals("702", event("_ROKO.DeepLink.Installed").get("deepLinkId").getAsString());
    }
}
