/*
 * Tests drive the deal flow through the app's screens, with App42 service calls kept in
 * App42Store's static collections: USERS, TOKENS, REQUESTS and DOCS. as switches the signed-in
 * user, and at sets the one device location that every user shares. Each test gives its users its
 * own name prefix (gs, gq, gr and so on) and its own latitude, so searches find only that test's
 * trips. The action helpers addTrip, addGift, ask, accept, chat and send work through the screens.
 * The read helpers docId, doc, relationOf, requestsTo and lastPush check what reached the store or
 * was pushed, and deliverPushes hands received pushes to the app's push service.
 */
package com.talrivel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Store;
import com.shephertz.app42.paas.sdk.android.buddy.Buddy;
import com.shephertz.app42.paas.sdk.android.buddy.BuddyService;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.talrivel.AppRun;
import com.talrivel.R;
import com.talrivel.activities.ChatActivity;
import com.talrivel.activities.DashBoard;
import com.talrivel.beans.PushChatNotificationModel;
import com.talrivel.push.plugin.App42GCMService;
import com.talrivel.utils.Configuration;
import com.tramsun.libs.prefcompat.Pref;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import me.velronia.wavedrawable.WaveDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A traveller's deal with gift owners: a traveller (T) posts a trip; gift owners (A, B) search trips near them and
 * ask for a gift; T accepts or rejects, they chat, T confirms the deal, and chat pushes wait in the pending list.
 * Each test signs its users in and out through SignInActivity at a place of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class TravellerDealTest {
    /**
     * JUnit creates a new instance for each test, so this starts at 0. It is the index of the
     * first broadcast that deliverPushes has not yet handled.
     */
    private int pushesSeen;

    @Test
    public void searchListsOtherUsersTripsNearMeAndSaysWhenNoneIsNear() throws Exception {
        // Everything the users post from here on is placed at latitude 61.1.
        at(61.1);
        DashBoard t = as("gsT");
        addTrip(t, "Oulu", "Rome");
        addTrip(t, "Oulu", "Paris");
        DashBoard a = as("gsA");
        // A's own Oslo trip must not appear in A's own search.
        addTrip(a, "Oulu", "Oslo");
        Fragment search = search(a);
        assertEquals(View.GONE, search.getView().findViewById(R.id.scanImg).getVisibility());
        // Trips are listed in the order T posted them.
        assertEquals("[Rome, Paris]", column(list(search, R.id.searchList), R.id.txtSearchToPlace).toString());

        // T posts Lima. Refreshing the search fragment A already has open must then add it.
        addTrip(as("gsT"), "Oulu", "Lima");
        refresh(search, R.id.refreshSearch);
        assertEquals("[Rome, Paris, Lima]", column(list(search, R.id.searchList), R.id.txtSearchToPlace).toString());

        // -61.1 is far from the trips posted at 61.1, so this search finds nothing.
        at(-61.1);
        Fragment nothing = search(as("gsA"));
        assertEquals(View.VISIBLE, nothing.getView().findViewById(R.id.txtNoTravelerFound).getVisibility());
        assertEquals(0, list(nothing, R.id.searchList).getAdapter().getItemCount());

        // Quito is posted while the device sits at -61.1, so it is near this search.
        addTrip(as("gsT"), "Oulu", "Quito");
        refresh(nothing, R.id.refreshSearch);
        assertEquals(View.GONE, nothing.getView().findViewById(R.id.txtNoTravelerFound).getVisibility());
        assertEquals("[Quito]", column(list(nothing, R.id.searchList), R.id.txtSearchToPlace).toString());
        String quito = docId("gsT", "Quito");
        // The Quito document is removed straight from the stored collection, to check how a
        // refresh handles a trip that has gone from the server.
        App42Store.DOCS.get(Configuration.dbName + "/" + Configuration.collectionName).removeIf(d -> d.getDocId().equals(quito));
        refresh(nothing, R.id.refreshSearch);
        assertEquals(View.VISIBLE, nothing.getView().findViewById(R.id.txtNoTravelerFound).getVisibility());
        assertEquals(0, list(nothing, R.id.searchList).getAdapter().getItemCount());
        refresh(nothing, R.id.refreshSearch); // again with nothing near: the scan stops as well
        assertFalse(((WaveDrawable) nothing.getView().findViewById(R.id.scanImg).getBackground()).isAnimationRunning());
    }

    @Test
    public void sendsARequestForTheChosenGiftAndRefusesASecondOne() throws Exception {
        at(56.1);
        addTrip(as("gqT"), "Turku", "Rome");
        DashBoard a = as("gqA");
        addGift(a, "Camera");
        addGift(a, "Tea");
        View sheet = sheet(a);
        // The profile name is "Name " plus the user name, as as() registers new users.
        assertEquals("Name gqT", text(sheet, R.id.txtProfileName));
        assertEquals("gqT@mail.example", text(sheet, R.id.txtProfileEmail));
        AppCompatSpinner gifts = sheet.findViewById(R.id.spGiftList);
        assertEquals(2, gifts.getAdapter().getCount());
        // Position 1 is Tea, the second gift added.
        gifts.setSelection(1);
        AppRun.idle();
        sheet.findViewById(R.id.btnSendRequest).performClick();
        AppRun.idle();
        assertEquals(string(R.string.request_sent_successfully), ShadowToast.getTextOfLatestToast());
        // The request's message is JSON naming the chosen gift's docId and the traveller's trip
        // docId.
        JSONObject msg = new JSONObject(requestsTo("gqT").get(0).getMessage());
        assertEquals(docId("gqA", "Tea"), msg.getString("giftID"));
        assertEquals(docId("gqT", "Rome"), msg.getString("tripID"));
        JSONObject push = lastPush();
        assertEquals("gqT", push.getString("user"));
        // The traveller is pushed a sendRequest notification.
        assertEquals("sendRequest", push.getString("notificationType"));

        // A second request to the same traveller is refused with already_sent, and the stored
        // request count stays at 1.
        sheet(a).findViewById(R.id.btnSendRequest).performClick();
        AppRun.idle();
        assertEquals(string(R.string.already_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(1, requestsTo("gqT").size());

        // gqB has no gifts, so the sheet says so and the send button is disabled.
        View empty = sheet(as("gqB"));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txtNoGift).getVisibility());
        assertFalse(empty.findViewById(R.id.btnSendRequest).isEnabled());
    }

    @Test
    public void travellerAcceptsOneRequestThenRejectsTheOther() throws Exception {
        twoRequests("gr", 51.1);
        DashBoard t = as("grT");
        // The drawer counter shows one pending gift request from each of A and B.
        assertEquals("2", counter(t, R.id.nav_newRequest));
        int back = t.getSupportFragmentManager().getBackStackEntryCount();
        Fragment requests = open(t, R.id.nav_newRequest);
        // Opening the requests screen adds one back stack entry.
        assertEquals(back + 1, t.getSupportFragmentManager().getBackStackEntryCount());
        RecyclerView rows = list(requests, R.id.giftNotifyList);
        // Tapping the card opens the gift details dialog tagged "fragment_name". It is dismissed
        // before the row buttons are used.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.giftnotificationCard).performClick();
        AppRun.idle();
        Fragment details = t.getSupportFragmentManager().findFragmentByTag("fragment_name");
        assertEquals("Gift grA", text(details.getView(), R.id.txtGiftMoreDetailName));
        ((android.support.v4.app.DialogFragment) details).dismiss();

        // The second row's view is kept now, because accepting the first request removes that row
        // and shifts the positions.
        View second = rows.findViewHolderForAdapterPosition(1).itemView;
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnAcceptRequest).performClick();
        AppRun.idle();
        // Accepting writes a relationship document that links A's gift to T's Rome trip.
        JSONObject relation = new JSONObject(relationOf("grA", "grT").getJsonDoc());
        assertEquals(docId("grA", "Gift grA"), relation.getString("giftID"));
        assertEquals(docId("grT", "Rome"), relation.getString("tripID"));
        assertEquals("Talrivel - Gift request accepted by grT", lastPush().getString("msg"));
        // The counter drops from 2 to 1.
        assertEquals("1", counter(t, R.id.nav_newRequest));

        second.findViewById(R.id.btnRejectRequest).performClick();
        AppRun.idle();
        assertEquals("grB", lastPush().getString("user"));
        assertEquals("Talrivel - Gift request denied by grT", lastPush().getString("msg"));
        // After the reject, no rows, no counter and no stored requests remain for the traveller.
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals("0", counter(t, R.id.nav_newRequest));
        assertEquals(0, requestsTo("grT").size());

        // Reopening the screen shows the empty-list text.
        Fragment none = open(t, R.id.nav_newRequest);
        assertEquals(View.VISIBLE, none.getView().findViewById(R.id.txtNoRequestFound).getVisibility());
    }

    @Test
    public void aRefreshShowsTheRequestsTheServerHoldsNowAndOnlyGiftRequests() throws Exception {
        at(21.1);
        addTrip(as("gnT"), "Oulu", "Rome");
        DashBoard a = as("gnA");
        addGift(a, "Tea");
        ask(a, 0);
        as("gnB");
        BuddyService buddies = App42API.buildBuddyService();
        // B sends a plain friend request whose message is "Hello", not gift JSON, so it is not a
        // gift request.
        buddies.sendFriendRequest("gnB", "gnT", "Hello", ok());
        DashBoard t = as("gnT");
        // Only A's gift request is counted, so B's plain request is left out.
        assertEquals("1", counter(t, R.id.nav_newRequest)); // the dashboard's own count
        Fragment requests = open(t, R.id.nav_newRequest);
        assertEquals("[gnA]", column(list(requests, R.id.giftNotifyList), R.id.notifyUserName).toString());
        assertEquals("1", counter(t, R.id.nav_newRequest));

        // Removing A's request on the server leaves only B's plain request. The refresh must then
        // show the empty-list text.
        buddies.rejectFriendRequest("gnT", "gnA", ok());
        refresh(requests, R.id.refreshGiftRequest); // only a request that is no gift request is left
        assertEquals(View.VISIBLE, requests.getView().findViewById(R.id.txtNoRequestFound).getVisibility());
        buddies.rejectFriendRequest("gnT", "gnB", ok());
        SwipeRefreshLayout pull = refresh(requests, R.id.refreshGiftRequest);
        assertFalse(pull.isRefreshing());
        assertEquals(0, list(requests, R.id.giftNotifyList).getAdapter().getItemCount());
        assertEquals("0", counter(t, R.id.nav_newRequest));
        // The count is saved as 0 under "giftrequest" in the preferences named after the app. The
        // -1 default would mean it was never written.
        assertEquals(0, t.getSharedPreferences(string(R.string.app_name), Context.MODE_PRIVATE).getInt("giftrequest", -1));
        assertEquals(View.VISIBLE, requests.getView().findViewById(R.id.txtNoRequestFound).getVisibility());
        t.fetchGiftRequest(); // as on the dashboard's next resume
        assertEquals("0", counter(t, R.id.nav_newRequest));

        // A's request is sent straight to the server, with the JSON fields the app's own requests
        // carry, to check that a refresh picks it up.
        buddies.sendFriendRequest("gnA", "gnT", new JSONObject().put("msg", "m").put("giftName", "Tea").put("giftLoc", "Rome")
                .put("tripID", docId("gnT", "Rome")).put("giftID", docId("gnA", "Tea")).toString(), ok());
        refresh(requests, R.id.refreshGiftRequest);
        assertEquals(1, list(requests, R.id.giftNotifyList).getAdapter().getItemCount());
        assertEquals(View.GONE, requests.getView().findViewById(R.id.txtNoRequestFound).getVisibility());
    }

    @Test
    public void approvedTravellersAreListedWithTheirAvatars() throws Exception {
        twoRequests("gv", 46.1);
        // Only gvA gets an avatar, before the requests are accepted.
        String avatar = avatar("gvA");
        DashBoard t = accept("gvT", 2);
        TravellersFragment travellers = (TravellersFragment) open(t, R.id.nav_travellers);
        assertEquals("2", counter(t, R.id.nav_travellers));
        assertEquals(2, list(travellers, R.id.rcTravellersList).getAdapter().getItemCount());
        for (com.talrivel.beans.TravellersListModel row : travellers.travellersListModels) {
            // Each approved traveller's image is the avatar URL for gvA and an empty string for
            // gvB.
            assertEquals(row.getbuddyNname().equals("gvA") ? avatar : "", row.getImg());
        }
    }

    @Test
    public void chatSendsToTheBuddyAndTheBuddysMessageRefreshesTheOpenChat() throws Exception {
        twoRequests("gc", 41.1);
        // Accepting one request approves gcA, whose request is first.
        ChatActivity mine = chat(accept("gcT", 1), "gcA");
        send(mine, "When do you fly?");
        assertEquals(string(R.string.sent), ShadowToast.getTextOfLatestToast());
        assertEquals(1, messages(mine));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.rcChatList).getVisibility());
        // The push text is the sender's name, " - ", then the message.
        assertEquals("gcT - When do you fly?", lastPush().getString("msg"));

        ChatActivity theirs = chat(as("gcA"), "gcT");
        // A sees T's message, which was stored before A opened the chat.
        assertEquals(1, messages(theirs));
        send(theirs, "Can you bring tea?");
        // A's message reaches T's open chat only after the push is handled.
        deliverPushes();
        assertEquals(2, messages(mine));
    }

    @Test
    public void eachTravellerOfOneOwnerSeesAndConfirmsTheirOwnDeal() throws Exception {
        at(36.1);
        addTrip(as("gdT"), "Oulu", "Rome");
        DashBoard a = as("gdA");
        addGift(a, "Camera");
        addGift(a, "Tea");
        // At 36.1 the only traveller near A is gdT, so A asks gdT for gift 0, the Camera.
        ask(a, 0);
        at(-36.1);
        addTrip(as("gdU"), "Oulu", "Paris");
        // At -36.1 the only nearby trip is gdU's Paris trip, so A asks gdU for the Tea.
        ask(as("gdA"), 1);
        accept("gdT", 1);
        accept("gdU", 1);
        // The deal date is written as month-day-two-digit-year.
        String today = new SimpleDateFormat("MM-dd-yy").format(new Date());
        String[][] deals = {{"gdT", "Rome", "Camera"}, {"gdU", "Paris", "Tea"}};
        for (String[] deal : deals) {
            DashBoard t = as(deal[0]);
            ChatActivity chat = chat(t, "gdA");
            assertEquals(View.VISIBLE, chat.findViewById(R.id.giftItemCard).getVisibility());
            assertEquals(deal[2], text(chat.findViewById(R.id.giftItemCard), R.id.userGiftNameinChat));
            // Confirming writes the deal into both the gift and the trip document, linking them
            // through the relationship docId, and pushes confirmGiftRequest to the owner.
            chat.findViewById(R.id.btnConfirmGift).performClick();
            AppRun.idle();
            String giftId = docId("gdA", deal[2]), tripId = docId(deal[0], deal[1]);
            JSONObject gift = doc(giftId), trip = doc(tripId);
            assertEquals(1, gift.getInt("isRequestConfirmed"));
            assertEquals(today, gift.getString("dealDate"));
            assertEquals(relationOf("gdA", deal[0]).getDocId(), gift.getString("buddyRelation"));
            assertEquals(deal[0], gift.getJSONArray("gifts").getJSONObject(0).getString("giftDeliverByUserName"));
            assertEquals(tripId, gift.getJSONArray("gifts").getJSONObject(0).getString("travelerTripID"));
            assertEquals(1, trip.getInt("isRequestConfirmed"));
            assertEquals(today, trip.getString("dealDate"));
            assertEquals("gdA", trip.getJSONArray("trips").getJSONObject(0).getString("giftDeliverOfUserName"));
            assertEquals(giftId, trip.getJSONArray("trips").getJSONObject(0).getString("deliveryGiftID"));
            assertEquals("confirmGiftRequest", lastPush().getString("notificationType"));
            assertEquals("gdA", lastPush().getString("user"));

            // The chat is reopened to check the confirmed state it loads: the button reads
            // confirmed and is disabled.
            TextView again = chat(t, "gdA").findViewById(R.id.btnConfirmGift);
            assertEquals(string(R.string.confirmed), again.getText().toString());
            assertFalse(again.isEnabled());
        }
    }

    @Test
    public void aConfirmationThatCannotRebuildTheDocumentsKeepsThem() throws Exception {
        twoRequests("gk", 26.1);
        DashBoard t = accept("gkT", 1);
        String tripId = docId("gkT", "Rome"), giftId = docId("gkA", "Gift gkA");
        StorageService storage = App42API.buildStorageService();
        JSONObject trip = doc(tripId), gift = doc(giftId);
        // Removing approvalDate from the trip and transactionID from the gift, and saving both,
        // leaves documents that the confirmation cannot rebuild.
        trip.remove("approvalDate");
        gift.remove("transactionID");
        storage.updateDocumentByDocId(Configuration.dbName, Configuration.collectionName, tripId, trip, ok());
        storage.updateDocumentByDocId(Configuration.dbName, Configuration.collectionName, giftId, gift, ok());
        ChatActivity chat = chat(t, "gkA");
        chat.findViewById(R.id.btnConfirmGift).performClick();
        AppRun.idle();
        // Both documents must stay exactly as saved, the button stays enabled, and no dialog is
        // left showing.
        assertEquals(trip.toString(), doc(tripId).toString());
        assertEquals(gift.toString(), doc(giftId).toString());
        assertTrue(chat.findViewById(R.id.btnConfirmGift).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pendingChatsOpenFromTheToolbarAndOpeningOneClearsIt() throws Exception {
        twoRequests("gp", 31.1);
        accept("gpT", 2);
        // The default Realm is cleared of pending chat notifications, so the unread count starts
        // from zero.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder(RuntimeEnvironment.getApplication()).build());
        realm.where(PushChatNotificationModel.class).findAll().deleteAllFromRealm();
        send(chat(as("gpA"), "gpT"), "Hello from A");
        send(chat(as("gpB"), "gpT"), "Hello from B");
        // Handing over both pushes stores one pending chat each from A and B.
        deliverPushes();

        DashBoard t = as("gpT");
        Toolbar bar = t.findViewById(R.id.toolbar);
        // The toolbar item's title is the unread_chats text followed by the count.
        assertEquals(string(R.string.unread_chats) + " 2", bar.getMenu().findItem(R.id.action_pending_chats).getTitle());
        bar.getMenu().performIdentifierAction(R.id.action_pending_chats, 0);
        AppRun.idle();
        Fragment pending = t.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        assertEquals("[gpA, gpB]", column(list(pending, R.id.rcTravellersMessageList), R.id.chatListName).toString());
        // Going home and then back must return the same pending-chat fragment instance, still
        // listing both chats.
        open(t, R.id.nav_home);
        t.onBackPressed();
        AppRun.idle();
        assertEquals(pending, t.getSupportFragmentManager().findFragmentById(R.id.fragment_layout));
        RecyclerView rows = list(pending, R.id.rcTravellersMessageList);
        assertEquals("[gpA, gpB]", column(rows, R.id.chatListName).toString());

        // Position 1 is gpB's chat.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppRun.idle();
        Intent open = shadowOf(t).getNextStartedActivityForResult().intent;
        // The chat is started for a result and without the new-task flag.
        assertEquals(0, open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        AppRun.idle();
        assertEquals(1, messages(chat));
        // Returning RESULT_OK removes gpB's entry, leaving only gpA.
        shadowOf(t).receiveResult(open, Activity.RESULT_OK, null);
        AppRun.idle();
        Fragment left = t.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        assertEquals("[gpA]", column(list(left, R.id.rcTravellersMessageList), R.id.chatListName).toString());

        realm.where(PushChatNotificationModel.class).findAll().deleteAllFromRealm();
        // The broadcast asks the list to refresh after the pending chats were deleted.
        t.sendBroadcast(new Intent("PendingMessages").putExtra("REFRESH_PENDING_CHATS", 1));
        AppRun.idle();
        RecyclerView shown = left.getView().findViewById(R.id.rcTravellersMessageList);
        assertEquals(shown.getChildCount(), shown.getAdapter().getItemCount()); // unchanged until it is notified
        // The update is applied only once the main looper moves on by a second, and the list then
        // empties.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, list(left, R.id.rcTravellersMessageList).getAdapter().getItemCount());
    }

    // ---- the users and what they do, through the app's screens

    /** Signs USER in from SignInActivity (registering them the first time) after the previous user left. */
    private static DashBoard as(String user) throws Exception {
        // Marks no one as signed in before the next user arrives.
        Pref.putInt("LOGGED_IN", 0);
        if (!App42Store.USERS.containsKey(user)) {
            // A first-time user first gets a record with their name in the stripe collection.
            AppRun.insert(Configuration.stripeCollectionName, new JSONObject().put("username", user));
        }
        // Known users sign in. Others register, with the name "Name " plus the user name.
        DashBoard d = App42Store.USERS.containsKey(user) ? AppRun.signIn(user) : AppRun.register(user, "Name " + user);
        // Waits up to 200 rounds of 10 ms, idling the main looper each round, for the user's
        // token. If none arrives, it returns anyway.
        for (int i = 0; i < 200 && !App42Store.TOKENS.containsKey(user); i++) {
            Thread.sleep(10);
            AppRun.idle();
        }
        return d;
    }

    /** T posts a trip Oulu-Rome at LAT; A and B each post a gift and ask T to bring it. */
    private static void twoRequests(String tag, double lat) throws Exception {
        at(lat);
        addTrip(as(tag + "T"), "Oulu", "Rome");
        for (String owner : new String[]{tag + "A", tag + "B"}) {
            DashBoard d = as(owner);
            addGift(d, "Gift " + owner);
            ask(d, 0);
        }
    }

    /** The owner on D asks the one traveller found near them to bring their GIFT-th gift. */
    private static void ask(DashBoard d, int gift) {
        // The sheet belongs to the first trip in the search list, so the caller must make sure
        // that is the wanted traveller.
        View sheet = sheet(d);
        ((AppCompatSpinner) sheet.findViewById(R.id.spGiftList)).setSelection(gift);
        AppRun.idle();
        sheet.findViewById(R.id.btnSendRequest).performClick();
        AppRun.idle();
    }

    /** T accepts the first N requests on the Gift Requests screen. */
    private static DashBoard accept(String traveller, int n) throws Exception {
        DashBoard t = as(traveller);
        RecyclerView rows = list(open(t, R.id.nav_newRequest), R.id.giftNotifyList);
        for (int i = 0; i < n; i++) {
            // Always position 0, because each accepted request leaves the list. n must not exceed
            // the number of pending requests.
            rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnAcceptRequest).performClick();
            AppRun.idle();
        }
        // Signs the traveller in again and returns that new dashboard.
        return as(traveller);
    }

    private static Fragment open(DashBoard d, int item) {
        d.onNavigationItemSelected(((NavigationView) d.findViewById(R.id.nav_view)).getMenu().findItem(item));
        AppRun.idle();
        // Returns whatever fragment fills fragment_layout after the item is chosen.
        return d.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
    }

    private static void addTrip(DashBoard d, String from, String to) {
        open(d, R.id.nav_addTrip);
        // The trip's description and its fixed dates come from the destination. The confirmation
        // dialog is then accepted.
        fill(d, R.id.edtDesc, "Trip to " + to, R.id.edtFromDate, "3-1-2027", R.id.edtToDate, "3-9-2027",
                R.id.edtFromLocation, from, R.id.edtToLocation, to);
        d.findViewById(R.id.btnSaveTrip).performClick();
        yes();
    }

    private static void addGift(DashBoard d, String name) {
        open(d, R.id.nav_addGift);
        // Every gift gets location Rome, price 25, a fixed expected date and a description built
        // from its name.
        fill(d, R.id.edtGiftname, name, R.id.edtGiftLoc, "Rome", R.id.edtGiftPrice, "25", R.id.edtGiftDesc,
                "Please bring " + name, R.id.edtGiftExpectedDate, "3-20-2027");
        d.findViewById(R.id.btnSaveGift).performClick();
        yes();
    }

    /** Pulls the fragment's swipe-to-refresh layout ID as a user does (App42 answers at once); returns it. */
    private static SwipeRefreshLayout refresh(Fragment f, int id) throws Exception {
        SwipeRefreshLayout pull = f.getView().findViewById(id);
        // mListener is private, so it is read through reflection. setRefreshing(true) first puts
        // the layout in the state a real pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        return pull;
    }

    private static App42CallBack ok() {
        return new App42CallBack() {
            // Success is ignored. Any exception fails the test.
            public void onSuccess(Object o) {
            }

            public void onException(Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    /**
     * Arguments alternate between a view id and its text. An odd count runs past the end of the
     * array.
     */
    private static void fill(Activity a, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static void yes() {
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    /** Opens Search from the home screen's button. */
    private static Fragment search(DashBoard d) {
        // Goes to the home screen first so the search button exists, then taps it.
        open(d, R.id.nav_home).getView().findViewById(R.id.fab_searchTraveller).performClick();
        AppRun.idle();
        return d.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
    }

    /** Searches and taps the first trip: the traveller's sheet. */
    private static View sheet(DashBoard d) {
        // Taps the first search result, then finds the SearchedUsersFragment that has been added
        // and returns its dialog's root view.
        list(search(d), R.id.searchList).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.searchcard).performClick();
        AppRun.idle();
        for (Fragment f : d.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchedUsersFragment && f.isAdded()) {
                return ((SearchedUsersFragment) f).getDialog().findViewById(R.id.btnSendRequest).getRootView();
            }
        }
        throw new AssertionError("no traveller sheet");
    }

    /** Opens Approved Requests and the chat with BUDDY. */
    private static ChatActivity chat(DashBoard d, String buddy) {
        // Looks up the buddy by the name shown on each row, opens the first match and builds the
        // started ChatActivity from its intent.
        RecyclerView rows = list(open(d, R.id.nav_travellers), R.id.rcTravellersList);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (text(row, R.id.travellerListName).equals(buddy)) {
                row.findViewById(R.id.travellercard).performClick();
                ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
                AppRun.idle();
                return chat;
            }
        }
        throw new AssertionError("no chat with " + buddy);
    }

    private static void send(ChatActivity chat, String text) {
        EditText edit = chat.findViewById(R.id.edtChatText);
        // The text box takes focus before the text is set, and the send button gets a single
        // ACTION_UP at (0, 0) in place of a click.
        edit.requestFocus();
        edit.setText(text);
        long now = SystemClock.uptimeMillis();
        chat.findViewById(R.id.fabChatSend).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        AppRun.idle();
    }

    private static int messages(ChatActivity chat) {
        return ((RecyclerView) chat.findViewById(R.id.rcChatList)).getAdapter().getItemCount();
    }

    /** Runs App42GCMService, as App42GCMReceiver asks, for each push this device got since the last call. */
    private void deliverPushes() throws Exception {
        AppRun.idle();
        // onHandleIntent is protected, so it is called through reflection on a service built from
        // each push intent.
        Method handle = App42GCMService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Starts at pushesSeen, so a push handled by an earlier call is not handled twice.
        for (; pushesSeen < sent.size(); pushesSeen++) {
            Intent push = sent.get(pushesSeen);
            // Only broadcasts with the C2DM receive action are pushes. Other broadcasts are
            // skipped but still counted as seen.
            if ("com.google.android.c2dm.intent.RECEIVE".equals(push.getAction())) {
                handle.invoke(Robolectric.buildService(App42GCMService.class, push).create().get(), push);
            }
        }
        AppRun.idle();
    }

    // ---- what the screens and the App42 stand-in hold

    private static void at(double lat) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        // Only the latitude varies between tests. Longitude is fixed at 124.3.
        here.setLongitude(124.3);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider is enabled and its last known location set, which is the position the app
        // reads as "here".
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static RecyclerView list(Fragment f, int id) {
        RecyclerView rv = f.getView().findViewById(id);
        // Measuring and laying out at 720 by 4000 pixels makes the RecyclerView bind its rows.
        // Without it, findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 4000);
        return rv;
    }

    private static List<String> column(RecyclerView rv, int id) {
        List<String> texts = new ArrayList<>();
        // Reads the TextView id from each row, in adapter order.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            texts.add(text(rv.findViewHolderForAdapterPosition(i).itemView, id));
        }
        return texts;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String counter(DashBoard d, int item) {
        // The menu item's action view is a RelativeLayout, and its first child is the counter's
        // TextView.
        RelativeLayout view = (RelativeLayout) ((NavigationView) d.findViewById(R.id.nav_view)).getMenu().findItem(item).getActionView();
        return ((TextView) view.getChildAt(0)).getText().toString();
    }

    private static List<Buddy> requestsTo(String user) {
        List<Buddy> found = new ArrayList<>();
        for (Buddy b : App42Store.REQUESTS) {
            // Keeps the stored requests whose buddy name is the user, so requestsTo("gqT") lists
            // the requests sent to gqT.
            if (b.getBuddyName().equals(user)) found.add(b);
        }
        return found;
    }

    /** The docId of USER's gift or trip named NAME (a gift's name, a trip's destination). */
    private static String docId(String user, String name) throws Exception {
        for (Storage.JSONDocument d : App42Store.DOCS.get(Configuration.dbName + "/" + Configuration.collectionName)) {
            JSONObject json = new JSONObject(d.getJsonDoc());
            // A document with a "gifts" array is a gift, matched by its first gift's name. Any
            // other document is a trip, matched by its first trip's destination. docId("gqA",
            // "Tea") is one example.
            String what = json.has("gifts") ? json.getJSONArray("gifts").getJSONObject(0).getString("giftName")
                    : json.getJSONArray("trips").getJSONObject(0).getString("toPlace");
            if (json.getString("username").equals(user) && what.equals(name)) return d.getDocId();
        }
        throw new AssertionError("no document " + user + " " + name);
    }

    private static JSONObject doc(String id) throws Exception {
        for (Storage.JSONDocument d : App42Store.DOCS.get(Configuration.dbName + "/" + Configuration.collectionName)) {
            // Parses a fresh copy, so changing it leaves the store untouched until it is written
            // back.
            if (d.getDocId().equals(id)) return new JSONObject(d.getJsonDoc());
        }
        throw new AssertionError("no document " + id);
    }

    private static Storage.JSONDocument relationOf(String owner, String traveller) throws Exception {
        for (Storage.JSONDocument d : App42Store.DOCS.get(Configuration.dbName + "/" + Configuration.buddyRelationshipcollectionName)) {
            JSONObject relation = new JSONObject(d.getJsonDoc());
            // The relationship links the owner's name in giftUserName with the traveller's name in
            // travellerID.
            if (relation.getString("giftUserName").equals(owner) && relation.getString("travellerID").equals(traveller)) return d;
        }
        throw new AssertionError("no relationship for " + owner + " and " + traveller);
    }

    /** The last push App42 delivered to this device. */
    private static JSONObject lastPush() throws Exception {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scans the broadcasts from newest to oldest and parses the message extra of the first
        // push found.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.google.android.c2dm.intent.RECEIVE".equals(sent.get(i).getAction())) {
                return new JSONObject(sent.get(i).getStringExtra("message"));
            }
        }
        throw new AssertionError("no push");
    }

    /** Gives USER an avatar through the App42 stand-in; returns its URL. */
    private static String avatar(String user) throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), user + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A few bytes are written so createAvatar has a file to upload.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        final String[] url = new String[1];
        // The check below expects createAvatar to have called onSuccess and filled url[0] by the
        // time it returns.
        com.shephertz.app42.paas.sdk.android.App42API.buildAvatarService().createAvatar(user + "-pic", user, png.getPath(), "",
                new com.shephertz.app42.paas.sdk.android.App42CallBack() {
                    public void onSuccess(Object o) {
                        url[0] = ((com.shephertz.app42.paas.sdk.android.avatar.Avatar) o).getURL();
                    }

                    public void onException(Exception e) {
                        throw new AssertionError(e);
                    }
                });
        assertNotNull(url[0]);
        return url[0];
    }
}
