/*
 * Tests drive the referral flow from the dashboard's drawer under Robolectric: opening and closing
 * the invite dialog, inviting a chosen contact by SMS, getting the contacts list back after the
 * activity is recreated, text-only close and done buttons, and sharing through each channel. Each
 * test registers its own user through AppRun. The nested Contacts provider serves the contact
 * queries from an in-memory SQLite database and records which contact's phones were asked for.
 * openContacts builds on openInvite, which waits until the invite dialog is styled. links and
 * sharedEvents read the SDK backend's links and events back, keeping only those carrying the
 * signed-in user's referral code, and url rebuilds the link text a shared message should contain.
 */
package com.talrivel.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.SdkRun;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.referrals.invite.InviteFriendsShareScheme;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talrivel.AppRun;
import com.talrivel.R;
import com.talrivel.activities.DashBoard;
import com.talrivel.reffer.InviteFriendsShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** Referral from the drawer: the invite screen, contacts invited by SMS, the share channels, closing. */
@RunWith(RobolectricTestRunner.class)
public class ReferralFragmentTest {

    /** The phone's contacts: two people with a number each, queried as the code queries them. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so a test can read it without holding the provider instance. Only a phones query
         * assigns it, so it keeps its value between queries and between tests.
         */
        static String[] phoneQueryIds;
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so each provider instance starts with
            // exactly the rows inserted below.
            db = SQLiteDatabase.create(null);
            // The column names match the ContactsContract keys the app asks for: _id, display_name
            // and has_phone_number for contacts, and contact_id and data1 (the phone number) for
            // phones.
            db.execSQL("create table contacts (_id integer primary key, display_name text, has_phone_number integer)");
            db.execSQL("create table phones (_id integer primary key, contact_id integer, data1 text)");
            // Zoe is inserted before Adam, but the test expects Adam first, so the list order has
            // to come from the sort order the app passes in.
            db.execSQL("insert into contacts values (1, 'Zoe Zed', 1), (2, 'Adam Ash', 1)");
            db.execSQL("insert into phones values (1, 1, '+15550001'), (2, 2, '+15550002')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Routing is by path alone: a URI whose path starts with "/contacts" reads the
            // contacts table, and any other URI, such as the phones URI, reads phones.
            boolean contacts = uri.getPath().startsWith("/contacts");
            // For Zoe this records {"1"}, the selection argument naming her contact id.
            if (!contacts) phoneQueryIds = args;
            // The app's columns, selection, arguments and sort order pass straight to SQLite, with
            // no grouping.
            return db.query(contacts ? "contacts" : "phones", columns, where, args, null, null, order);
        }

        /**
         * The remaining operations do nothing, because the tests only read contacts.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Runs before every test, so each test starts the SDK again.
     */
    @Before
    public void sdkAtStandIn() {
        SdkRun.restart(); // on this test's application, so what it starts is seen here
    }

    /** Opens Referral from the drawer and returns the invite screen once styled from the SDK backend's settings. */
    private static DialogFragment openInvite(DashBoard d) throws Exception {
        // The drawer item is handed straight to onNavigationItemSelected, with no tap on the
        // drawer view.
        d.onNavigationItemSelected(((NavigationView) d.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_reffer));
        // The check returns null until the dialog tagged "roko_referrals_invite" exists, has a
        // view, and its invite button reads "Invite contacts". The text is what shows that the
        // backend's settings have been applied.
        return AppRun.await(() -> {
            DialogFragment f = (DialogFragment) d.getFragmentManager().findFragmentByTag("roko_referrals_invite");
            return f != null && f.getView() != null && text(f.getView(), R.id.invite_button).equals("Invite contacts") ? f : null;
        });
    }

    @Test
    public void closingTheInviteScreenLeavesReferral() throws Exception {
        DashBoard d = AppRun.register("irefer1", "Rita Closer");
        // The back stack depth before Referral opens. Closing must bring the depth back to this
        // value.
        int before = d.getSupportFragmentManager().getBackStackEntryCount();
        openInvite(d).getView().findViewById(R.id.close_text).performClick();
        AppRun.await(() -> d.getSupportFragmentManager().getBackStackEntryCount() == before);
        assertFalse(d.getSupportFragmentManager().findFragmentById(R.id.fragment_layout) instanceof ReferralFragment);
    }

    /** Opens invite friends and its contacts list from D; returns the contacts dialog. */
    private static DialogFragment openContacts(DashBoard d) throws Exception {
        // Contacts read permission is granted before the invite button is tapped, so the contacts
        // list loads with no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        openInvite(d).getView().findViewById(R.id.invite_button).performClick();
        // The contacts dialog uses the same "roko_referrals_share" tag that the share-channel
        // dialog uses in eachShareChannelGetsAReferralLink.
        return AppRun.await(() -> (DialogFragment) d.getFragmentManager().findFragmentByTag("roko_referrals_share"));
    }

    @Test
    public void invitesTheChosenContactBySms() throws Exception {
        // The provider is registered under the contacts authority before the dashboard is created,
        // so every contact query the app makes reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        DashBoard d = AppRun.register("irefer2", "Rita Inviter");
        DialogFragment contacts = openContacts(d);
        // Waits for exactly two rows, one for each contact with a phone number.
        ListView list = AppRun.await(() -> {
            ListView l = contacts.getView().findViewById(R.id.invite_friends_list);
            return l.getChildCount() == 2 ? l : null;
        });
        assertEquals("Adam Ash", text(list.getChildAt(0), R.id.friend_info));
        assertEquals("Zoe Zed", text(list.getChildAt(1), R.id.friend_info));
        // Row 1 is Zoe Zed, contact id 1, which is why her id is the one expected in the phone
        // lookup.
        list.getChildAt(1).performClick();
        contacts.getView().findViewById(R.id.invite_btn).performClick();
        assertArrayEquals(new String[]{"1"}, Contacts.phoneQueryIds); // Zoe's numbers are looked up
        // The SMS intent is read from the dashboard, because the test records started activities
        // instead of running them.
        Intent sms = AppRun.await(() -> shadowOf(d).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Zoe's number is followed by a ';' separator, even though only one contact was chosen.
        assertEquals("smsto:+15550001;", sms.getDataString()); // to Zoe's number
        // Inviting by SMS creates exactly one referral link for this user's code.
        assertEquals(1, links(d).size());
        // The body is the fixed sentence ending with the referral code, then a newline, then the
        // link built by url.
        assertEquals("Join me on Talrivel with my code " + RokoAccount.getLoginUser(d).referralCode + "\n"
                + url(links(d).get(0)), sms.getStringExtra("sms_body"));
    }

    @Test
    public void contactsListComesBackAfterTheScreenIsRecreated() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        DashBoard d = AppRun.register("irefer4", "Rita Rotator");
        openContacts(d);
        Bundle state = new Bundle();
        // performSaveInstanceState is not public, so it is called through reflection to fill the
        // bundle the way a configuration change would.
        ReflectionHelpers.callInstanceMethod(Activity.class, d, "performSaveInstanceState", ClassParameter.from(Bundle.class, state));
        // A new DashBoard is built from the same intent and restored from the saved bundle, so the
        // check below runs against a fresh activity.
        DashBoard again = Robolectric.buildActivity(DashBoard.class, d.getIntent()).setup(state).get();
        // Passes only if the share dialog comes back under its tag and loads both contacts again.
        AppRun.await(() -> {
            DialogFragment f = (DialogFragment) again.getFragmentManager().findFragmentByTag("roko_referrals_share");
            return f != null && ((ListView) f.getView().findViewById(R.id.invite_friends_list)).getChildCount() == 2;
        });
    }

    @Test
    public void aTextCloseButtonWithoutAFontIsShown() throws Exception {
        DashBoard d = AppRun.register("irefer5", "Rita Plain");
        InviteFriendsShare share = new InviteFriendsShare();
        // The scheme turns on text close and done buttons and sets no font. Gson reads the
        // single-quoted JSON because fromJson parses leniently.
        share.referralsShareScheme = new Gson().fromJson("{'navigation': {'closeButtonEnabled': true, 'useTextForCloseButton': true,"
                + " 'closeButtonText': 'Close', 'doneButtonEnabled': true, 'useTextForDoneButton': true, 'doneButtonText': 'Done'}}",
                InviteFriendsShareScheme.class);
        share.show(d.getFragmentManager(), "plain");
        // Without this, show would only queue the transaction and getView would still be null.
        d.getFragmentManager().executePendingTransactions();
        assertEquals("Close", text(share.getView(), R.id.share_close_text));
        assertEquals("Done", text(share.getView(), R.id.share_cancel));
    }

    @Test
    public void eachShareChannelGetsAReferralLink() throws Exception {
        DashBoard d = AppRun.register("irefer3", "Rita Sharer");
        openInvite(d).getView().findViewById(R.id.share_button).performClick();
        List<String> shared = new ArrayList<>(), texts = new ArrayList<>();
        // Five channels are tried, by grid position 0 to 4.
        for (int c = 0; c < 5; c++) {
            // From the second channel on, the share dialog is shown again through
            // InviteFriendsShare.show before the next channel is tapped.
            if (c > 0) InviteFriendsShare.show(d);
            GridView grid = AppRun.await(() -> {
                DialogFragment f = (DialogFragment) d.getFragmentManager().findFragmentByTag("roko_referrals_share");
                // Returns null until the dialog, its view and a five-item grid all exist.
                GridView g = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.share_channel);
                return g != null && g.getChildCount() == 5 ? g : null;
            });
            ((InviteFriendsShare) d.getFragmentManager().findFragmentByTag("roko_referrals_share")).referralsShareScheme.preview = null; // a scheme may come without one
            // The position and the id are both c.
            grid.performItemClick(grid.getChildAt(c), c, c);
            if (c < 4) { // e-mail, SMS, Twitter, Facebook: a link, then the share is logged with it
                // c is copied into n, a final local, so the lambda can use it. After the SMS
                // channel (c = 1), for example, two shared events are expected.
                int n = c + 1;
                AppRun.await(() -> sharedEvents().size() == n);
                Intent chooser = null;
                // Drains every activity started on the application and keeps the last one, the
                // chooser. Its EXTRA_INTENT carries the text to share.
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) chooser = i;
                texts.add(String.valueOf(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT)));
            }
        }
        // The fifth channel (c = 4) creates no link and logs no event. It puts the store address
        // on the clipboard of the SDK's application context.
        Context sdk = RokoMobi.getInstance().getApplicationContext();
        ClipboardManager clip = (ClipboardManager) sdk.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://play.google.com/store/apps/details?id=com.talrivel", clip.getPrimaryClip().getItemAt(0).getText());
        List<String> linkIds = new ArrayList<>();
        // Collects the objectIds of this user's links, to check each event's deepLinkId against
        // them.
        for (JsonObject l : links(d)) linkIds.add(l.get("objectId").getAsString());
        for (String t : texts) assertTrue(t, links(d).stream().anyMatch(l -> t.contains(url(l)))); // the text carries its link
        // Events keep their logged order, which must match the channel order e-mail, SMS, Twitter,
        // Facebook.
        for (JsonObject e : sharedEvents()) {
            JsonObject p = e.getAsJsonObject("properties");
            shared.add(p.get("channelName").getAsString());
            assertTrue(linkIds.contains(p.get("deepLinkId").getAsString()));
        }
        assertEquals(List.of("email", "sms", "twitter", "facebook"), shared);
    }

    /**
     * Returns the backend's links, in the order the backend holds them, whose referralCode equals
     * the signed-in user's code. Links without a referralCode field are skipped.
     */
    private static List<JsonObject> links(DashBoard d) {
        String code = RokoAccount.getLoginUser(d).referralCode;
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject l : AppRun.sdk.state("links")) {
            if (l.has("referralCode") && code.equals(l.get("referralCode").getAsString())) mine.add(l);
        }
        return mine;
    }

    private static String url(JsonObject link) {
        // The link text is a fixed prefix followed by the link's vanityLink.
        return "https://go.talrivel.example/" + link.get("vanityLink").getAsString();
    }

    private static List<JsonObject> sharedEvents() {
        // Uses the application context because it has no dashboard to hand. It still finds the
        // user that the test's dashboard signed in.
        String code = RokoAccount.getLoginUser(RuntimeEnvironment.getApplication()).referralCode;
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : AppRun.sdk.events()) {
            // Keeps only share events whose properties.contentId is this user's referral code, so
            // events from other users are left out.
            if (e.get("name").getAsString().equals("_ROKO.Share.Shared")
                    && code.equals(e.getAsJsonObject("properties").get("contentId").getAsString())) out.add(e);
        }
        return out;
    }

    private static String text(View v, int id) {
        // The view found by id must be a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
