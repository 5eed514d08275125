/*
 * Exercises the referral invite flow under Robolectric. signedIn resets the SDK and confirms that
 * an anonymous user gets no invite dialog. It then signs a fresh user in and waits for the
 * "roko_referrals_invite" dialog, which each test drives further. The Contacts provider,
 * registered under the contacts authority, feeds the contact-list path, while the share path works
 * from the share dialog's channel grid. Results are checked through started intents and through
 * the links and events the SDK backend recorded, and hostController must be set by signedIn before
 * a test recreates the activity.
 */
package com.fendavan.sdk.referrals.invite;

import static com.fendavan.sdk.SdkRun.await;
import static com.fendavan.sdk.SdkRun.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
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
import org.robolectric.android.controller.ActivityController;

/** The invite-friends screen and its share screen, which sends a referral link. */
@RunWith(RobolectricTestRunner.class)
public class RokoInviteFriendsTest {
    /**
     * The Robolectric application, used to grant permissions, read the login user and read
     * activities started from the application context rather than from the host.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper first so a pending fragment transaction commits; without it
     * findFragmentByTag returns null and the wait's lambda would throw. It then waits through
     * SdkRun.await until that same fragment instance has a visible view, and returns the view.
     */
    private static View shown(Activity host, String tag) {
        AppRun.idle();
        DialogFragment f = (DialogFragment) host.getFragmentManager().findFragmentByTag(tag);
        await(tag + " never shows", () -> f.getView() != null && f.getView().getVisibility() == View.VISIBLE);
        return f.getView();
    }

    /** The device's contacts: Ana and Rui, each with one phone number. */
    public static class Contacts extends ContentProvider {
        /**
         * One query answers both lookups the share screen makes, chosen by whether the URI path
         * contains "phones": phone lookups get a single NUMBER column, all others get _id and
         * display_name rows for Ana (id 1) and Rui (id 2), in that order.
         */
        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(uri.getPath().contains("phones") ? new String[]{Phone.NUMBER} : new String[]{"_id", "display_name"});
            // Each selection argument is taken as a contact id and yields one number, so args
            // {"2"} gives "+351 900 002", the value the first test expects in the smsto URI; a
            // phone lookup with null args would throw here.
            if (uri.getPath().contains("phones")) for (String id : args) c.addRow(new Object[]{"+351 900 00" + id});
            else for (String[] row : new String[][]{{"1", "Ana"}, {"2", "Rui"}}) c.addRow(row);
            return c;
        }

        /**
         * Returning true reports the provider as loaded; the write methods return null or 0, so
         * only query supplies data.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Set inside signedIn so contactsListShowsAgainAfterRotation can recreate the very activity
     * that hosts the dialogs.
     */
    private ActivityController<Activity> hostController;

    /**
     * Restarts the SDK, builds a plain host activity and first checks that show refuses an
     * anonymous user. It then signs in a new user, blocks on Got.ok until the account callback
     * answers, shows the invite dialog again and waits until its headline reads "Invite
     * friends...", meaning the content is loaded.
     */
    private Activity signedIn() {
        SdkRun.restart();
        Activity host = (hostController = Robolectric.buildActivity(Activity.class).setup()).get();
        RokoInviteFriends.show(host); // anonymous: refused
        AppRun.idle();
        // The idle above gives a wrongly queued dialog time to be added, so null here proves the
        // refusal rather than a pending commit.
        assertEquals(null, host.getFragmentManager().findFragmentByTag("roko_referrals_invite"));
        Got user = new Got();
        // The nanoTime suffix gives every call a new account id, so tests sharing one backend
        // never reuse a user.
        RokoAccount.setUser(app, "b-inv" + System.nanoTime(), null, null, user.as(ResponseCallback.class));
        user.ok();
        RokoInviteFriends.show(host);
        View invite = shown(host, "roko_referrals_invite");
        await("no headline", () -> ((TextView) invite.findViewById(R.id.headline_text)).getText().toString().startsWith("Invite friends"));
        return host;
    }

    /**
     * READ_CONTACTS is granted and Contacts registered before signedIn, so the share screen opened
     * by invite_button can read the two contacts.
     */
    @Test
    public void inviteContactsSendsThemTheReferralLink() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Activity host = signedIn();
        host.getFragmentManager().findFragmentByTag("roko_referrals_invite").getView().findViewById(R.id.invite_button).performClick();
        AppRun.idle();
        View list = host.getFragmentManager().findFragmentByTag("roko_referrals_share").getView();
        ListView friends = list.findViewById(R.id.invite_friends_list);
        // Two rows, Ana at position 0 and Rui at 1, as the provider returns them.
        assertEquals(2, friends.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row for position 1; clicking it marks
        // Rui, so the invite goes to his number alone.
        View rui = friends.getAdapter().getView(1, null, friends);
        assertEquals("Rui", ((TextView) rui.findViewById(R.id.friend_info)).getText().toString());
        rui.performClick();
        list.findViewById(R.id.invite_btn).performClick();
        Intent[] sms = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, because
        // getNextStartedActivity removes it and a second read would give null.
        await("no SMS opens", () -> (sms[0] = shadowOf(host).getNextStartedActivity()) != null);
        String text = sms[0].getStringExtra(Intent.EXTRA_TEXT);
        // The text must begin with the signed-in user's referral code, a newline, and then the
        // link base.
        assertTrue(text, text.startsWith("Join me on Talrivel with my code " + RokoAccount.getLoginUser(app).referralCode + "\nhttps://go.talrivel.example/"));
        // Rui's id 2 yields "+351 900 002" through the provider, and the trailing semicolon ends
        // the recipient list.
        assertEquals("smsto:+351 900 002;", sms[0].getDataString());
    }

    /**
     * recreate destroys and rebuilds the host; the restored "roko_referrals_share" fragment must
     * load the contacts again and still show two rows.
     */
    @Test
    public void contactsListShowsAgainAfterRotation() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        signedIn().getFragmentManager().findFragmentByTag("roko_referrals_invite").getView().findViewById(R.id.invite_button).performClick();
        AppRun.idle();
        Activity host = hostController.recreate().get();
        AppRun.idle();
        ListView friends = host.getFragmentManager().findFragmentByTag("roko_referrals_share").getView().findViewById(R.id.invite_friends_list);
        assertEquals(2, friends.getAdapter().getCount());
    }

    /**
     * Takes the share_button path without contacts permission, so the share dialog shows its
     * channel grid instead of a contact list.
     */
    @Test
    public void inviteScreenSharesAReferralLink() {
        Activity host = signedIn();
        String code = RokoAccount.getLoginUser(app).referralCode;
        host.getFragmentManager().findFragmentByTag("roko_referrals_invite").getView().findViewById(R.id.share_button).performClick();

        View share = shown(host, "roko_referrals_share");
        // The grid's adapter is set only once the share scheme has loaded, so the test waits for
        // it before counting channels.
        await("no channels", () -> ((GridView) share.findViewById(R.id.share_channel)).getAdapter() != null);
        GridView channels = share.findViewById(R.id.share_channel);
        assertEquals(5, channels.getAdapter().getCount());
        ((InviteFriendsShare) host.getFragmentManager().findFragmentByTag("roko_referrals_share")).referralsShareScheme.preview = null; // portal sends none
        // Clears earlier application-level intents so the email wait below sees only what this
        // click starts.
        shadowOf(app).clearNextStartedActivities();
        channels.performItemClick(channels.getAdapter().getView(0, null, channels), 0, 0); // email
        // The email intent is read from the application shadow and dropped, so the SMS wait that
        // follows gets the next intent.
        await("no email opens", () -> shadowOf(app).getNextStartedActivity() != null);
        channels.performItemClick(channels.getAdapter().getView(1, null, channels), 1, 1); // sms
        Intent[] sms = new Intent[1];
        await("no SMS opens", () -> (sms[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The SMS may arrive wrapped in a chooser, with its text under EXTRA_TEXT of the inner
        // intent, or as a direct intent carrying "sms_body"; the next line reads whichever form
        // came.
        Intent sent = sms[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String text = String.valueOf(sent == null ? sms[0].getStringExtra("sms_body") : sent.getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertTrue(text, text.contains("https://go.talrivel.example/"));
        // The backend's "links" state must hold a link whose referralCode is the signed-in user's
        // code, proving the shared link was created for this referral.
        assertTrue(AppRun.sdk.state("links").stream().anyMatch(l -> l.has("referralCode") && code.equals(l.get("referralCode").getAsString())));
        event("_ROKO.Share.Shared", "contentId", code);
    }
}
