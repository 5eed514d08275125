/*
 * Drives the delivery flow through its screens: adding a trip behind the Stripe Connect gate, the
 * traveller's proof of purchase, the owner's payment, and both users' history. Static helpers seed
 * App42 storage with a matched trip and gift (deal, proofSent) and reach each screen by clicking a
 * RecyclerView row. open then builds whichever activity that click started. Documents are read
 * back through callbacks whose result is used right after the call returns. The static flag
 * Charge.PAID decides whether Stripe reports a charge as paid, and it is reset after each test.
 * Robolectric's queues of started activities and services are shared by all helpers, so clickRow
 * and drainServices empty them before a step whose intents are checked.
 */
package com.talrivel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.stripe.model.Charge;
import com.talrivel.AppRun;
import com.talrivel.R;
import com.talrivel.utils.Configuration;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.tramsun.libs.prefcompat.Pref;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Proof of purchase, the owner's delivery screen and payment, the Stripe gate, history. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    /**
     * Charge.PAID is static and outlives a test, so a test that sets it to true would otherwise
     * make the next test's payments succeed.
     */
    @After
    public void unpaid() {
        Charge.PAID = false;
    }

    @Test
    public void stripeGateSendsToConnectOnceThenAddsGoStraightOn() throws Exception {
        DashBoard dash = AppRun.register("hGate", "Gina Gate");
        // Puts the device in Oslo, so the trip form has a position.
        here();
        dash.findViewById(R.id.fab_addtrip).performClick();
        AppRun.idle();
        // Each pair is a field id and the index of its value in the array below, so
        // "edtFromLocation" gets "Oslo".
        for (int[] f : new int[][]{{R.id.edtDesc, 0}, {R.id.edtFromDate, 1}, {R.id.edtToDate, 2},
                {R.id.edtFromLocation, 3}, {R.id.edtToLocation, 4}}) {
            AppRun.type(dash, f[0], new String[]{"A trip", "1-5-2027", "1-9-2027", "Oslo", "Rome"}[f[1]]);
        }
        dash.findViewById(R.id.btnSaveTrip).performClick();
        // Confirms the save dialog; the first save is stopped by the Stripe gate before any trip
        // is written, as the next lines check.
        yes();
        Intent connect = next();
        assertEquals(StripeConnectActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals(0, docs("hGate", "trip").length());
        // The connect screen finishes with result code 2222, and that result is fed back to the
        // dashboard. The dashboard then holds a Stripe record for the user and has saved the trip
        // that was held back.
        StripeConnectActivity stripe = Robolectric.buildActivity(StripeConnectActivity.class, connect).setup().get();
        stripe.findViewById(R.id.btnStripeConnect).performClick();
        await(stripe::isFinishing);
        assertEquals(2222, shadowOf(stripe).getResultCode());
        shadowOf(dash).receiveResult(connect, 2222, null);
        AppRun.idle();
        assertEquals("hGate", find(Configuration.stripeCollectionName, "hGate").getString("username"));
        assertEquals("Oslo", docs("hGate", "trip").getJSONObject(0).getJSONArray("trips").getJSONObject(0).getString("fromPlace"));

        // A second add, a gift this time, must go straight on: every started activity is drained
        // and none is StripeConnectActivity.
        dash.findViewById(R.id.fab_addGift).performClick();
        AppRun.idle();
        AppRun.type(dash, R.id.edtGiftname, "Scarf");
        AppRun.type(dash, R.id.edtGiftDesc, "Wool");
        AppRun.type(dash, R.id.edtGiftLoc, "Rome");
        AppRun.type(dash, R.id.edtGiftExpectedDate, "2-1-2027");
        AppRun.type(dash, R.id.edtGiftPrice, "50");
        dash.findViewById(R.id.btnSaveGift).performClick();
        yes();
        for (Intent i; (i = next()) != null; ) assertFalse(i.getComponent().getClassName().endsWith("StripeConnectActivity"));
        assertEquals("Scarf", docs("hGate", "gift").getJSONObject(0).getJSONArray("gifts").getJSONObject(0).getString("giftName"));
    }

    @Test
    public void travellerSendsProofOfPurchaseToTheOwner() throws Exception {
        // deal returns the gift's document id first and the trip's second.
        String[] ids = deal("hOwnP", "hTravP", "Souvenir", "200");
        DashBoard dash = signIn("hTravP");
        clickRow(dash, R.id.rcTripList, R.id.tripCard);
        TripDetailsActivity trip = open(TripDetailsActivity.class);
        trip.findViewById(R.id.giftUserCard).performClick();
        DeliverOfGiftUserActivity proof = open(DeliverOfGiftUserActivity.class);
        // deal registers every user with the name "Owner " plus the username and names the gift
        // "Gift of " plus the owner.
        assertEquals("Owner hOwnP", text(proof, R.id.giftOfName));
        assertEquals("Gift of hOwnP", text(proof, R.id.lblGift));

        // A description of spaces only counts as empty and sets an error on the field.
        EditText desc = (EditText) proof.findViewById(R.id.edtSomeDesc);
        desc.setText("   ");
        proof.findViewById(R.id.btnConfirmGiftApproval).performClick();
        assertNotNull(desc.getError());
        View fab = proof.findViewById(R.id.fabChoosePic);
        // The photo button is triggered by an ACTION_UP touch event rather than performClick.
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent pick = next();
        // A 300 by 200 PNG written to the cache directory stands as the picked photo, returned
        // under the "image_uris" extra as a plain path Uri.
        File photo = new File(proof.getCacheDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.parse(photo.getPath()));
        shadowOf(proof).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("image_uris", uris));
        Intent cropIntent = next();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The crop screen's button is found by its position in the view tree (content, first
        // child, its second child, that one's second child). Any change to the cropper's layout
        // moves it.
        ViewGroup root = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
        shadowOf(proof).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The cropped image is shown, but the gift document keeps an empty giftApprovalImg1 until
        // the proof is confirmed.
        assertEquals(View.VISIBLE, proof.findViewById(R.id.lnImgLayout).getVisibility());
        assertEquals("", gift(ids[0]).getString("giftApprovalImg1"));

        desc.setText("Bought at the market");
        // Services started earlier are drained so the check at the end sees only those started by
        // the confirmation.
        drainServices();
        proof.findViewById(R.id.btnConfirmGiftApproval).performClick();
        AppRun.idle();
        JSONObject gift = gift(ids[0]);
        assertTrue(gift.getString("giftApprovalImg1").startsWith("file:"));
        assertEquals("Bought at the market", gift.getString("giftApprovalDesc"));
        // The trip position is stored as text and matches here(): 59.91, 10.75.
        assertEquals("59.91", gift.getString("tripLat"));
        assertEquals("10.75", gift.getString("tripLng"));
        assertTrue(drainServices().contains("giftBuyApproval"));
    }

    @Test
    public void ownerPaysOnlyWhenStripeAnswersPaid() throws Exception {
        String[] ids = deal("hOwnS", "hTravS", "Souvenir", "200");
        proofSent(ids[0]);
        DeliveryByTravelerActivity screen = deliveryScreen("hOwnS");
        // Documents are snapshotted as JSON strings, so an unpaid attempt that changes any field
        // fails the equality checks below.
        String giftBefore = doc(ids[0]).toString(), tripBefore = doc(ids[1]).toString();
        // With Charge.PAID false only the confirmation dialog is answered, because no checkout
        // dialog appears.
        assertEquals("Talrivel's fee unpaid: no checkout", 1, pay(screen));
        assertEquals(screen.getString(R.string.delivery_unpaid), text(screen, R.id.txtDeliveryStatus));
        assertEquals(giftBefore, doc(ids[0]).toString());
        assertEquals(tripBefore, doc(ids[1]).toString());

        Charge.PAID = true;
        assertEquals(2, pay(screen));
        JSONObject gift = doc(ids[0]), trip = doc(ids[1]);
        assertEquals(1, gift.getInt("successfullyDelivered"));
        assertEquals(1, gift.getJSONArray("gifts").getJSONObject(0).getInt("giftApproved"));
        assertTrue(gift.getString("transactionID").startsWith("ch_"));
        // A price of 200 gives final charges of 238. They are compared as a parsed double with a
        // tolerance of 0.001, so "238" and "238.00" both pass.
        assertEquals(238.0, Double.parseDouble(gift.getString("finalCharges")), 0.001);
        // Dates are three groups of two digits, the form of "01-02-27" used for dealDate in deal;
        // the gift's approval date and the trip's delivery date equal the gift's delivery date.
        assertTrue(gift.getString("deliveryDate").matches("\\d\\d-\\d\\d-\\d\\d"));
        assertEquals(gift.getString("deliveryDate"), gift.getString("approvalDate"));
        assertEquals(1, trip.getInt("successfullyDelivered"));
        assertEquals(gift.getString("deliveryDate"), trip.getString("deliveryDate"));
        assertEquals(screen.getString(R.string.delivery_done), text(screen, R.id.txtDeliveryStatus));
    }

    @Test
    public void historyShowsDeliveredGiftsWithTheFeesOfEachType() throws Exception {
        String[] souvenir = deal("hOwnH", "hTravH", "Souvenir", "100");
        // The second deal reuses both users: deal registers only users App42 does not know yet.
        String[] pack = deal("hOwnH", "hTravH", "Package", "30");
        Charge.PAID = true;
        proofSent(souvenir[0]);
        proofSent(pack[0]);
        pay(deliveryScreen("hOwnH"));
        pay(deliveryScreen("hOwnH"));
        DashBoard dash = signIn("hOwnH");
        // Page 5 is the history page; the test reads giftHistoryList right after it.
        dash.deepLinkFragmentOpen(5);
        AppRun.idle();
        RecyclerView gifts = (RecyclerView) dash.findViewById(R.id.giftHistoryList);
        assertEquals(2, gifts.getAdapter().getItemCount());
        String[] totals = new String[2];
        for (int i = 0; i < 2; i++) {
            clickRow(dash, R.id.giftHistoryList, R.id.giftHistoryCard, i);
            HistoryDetailsActivity details = open(HistoryDetailsActivity.class);
            ((ViewPager) details.findViewById(R.id.viewpager)).setCurrentItem(2);
            AppRun.idle();
            totals[i] = text(details, R.id.txtTotalTransaction);
        }
        // Souvenir 100: traveller 119 + Talrivel 15 + 1; Package: traveller 100 + Talrivel 49 + 1
        assertTrue(totals[0] + " " + totals[1], (totals[0] + totals[1]).contains("135.00") && (totals[0] + totals[1]).contains("150.00"));

        DashBoard traveller = signIn("hTravH");
        traveller.deepLinkFragmentOpen(5);
        AppRun.idle();
        clickRow(traveller, R.id.tripHistoryList, R.id.tripHistoryCard, 0);
        TripHistoryDetailActivity tripHistory = open(TripHistoryDetailActivity.class);
        // The traveller's trip history row shows the owner's registered name.
        assertEquals("Owner hOwnH", text(tripHistory, R.id.txtGiftDetailUseName));
    }

    // ---- the deal as the app leaves it, and the steps every test shares ----

    /** Registers both users once and writes trip and gift as AddTrip/AddGift insert them and the chat's confirm updates them. */
    static String[] deal(String owner, String traveller, String giftType, String price) throws Exception {
        // A user is registered only when the App42 user service knows none by that name. LOGGED_IN
        // is cleared first so registration starts signed out.
        for (String user : new String[]{owner, traveller}) {
            if (find(null, user) == null) {
                Pref.putInt("LOGGED_IN", 0);
                AppRun.register(user, "Owner " + user);
            }
        }
        // The trip goes in first with an empty deliveryGiftID, because the gift needs the trip's
        // id in travelerTripID. Once the gift is inserted, its id is written into the trip and the
        // trip document is updated.
        JSONObject trip = new JSONObject().put("username", traveller).put("name", "Owner " + traveller).put("profile_img", "")
                .put("type", "trip").put("isRequestConfirmed", 1).put("successfullyDelivered", 0).put("deliveryDate", "")
                .put("dealDate", "01-02-27").put("approvalDate", "")
                .put("trips", new JSONArray().put(new JSONObject().put("desc", "Trip of " + traveller).put("fromDate", "1-5-2027")
                        .put("toDate", "1-9-2027").put("fromPlace", "Oslo").put("toPlace", "Rome")
                        .put("giftDeliverOfUserName", owner).put("giftDeliverOfName", "").put("deliveryGiftID", "")));
        String tripID = AppRun.insert(trip);
        JSONObject gift = new JSONObject().put("username", owner).put("name", "Owner " + owner).put("profile_img", "")
                .put("type", "gift").put("isRequestConfirmed", 1).put("successfullyDelivered", 0).put("dealDate", "01-02-27")
                .put("transactionID", "").put("finalCharges", "").put("buddyRelation", "rel").put("approvalDate", "").put("deliveryDate", "")
                .put("gifts", new JSONArray().put(new JSONObject().put("giftName", "Gift of " + owner).put("giftDesc", "A gift")
                        .put("giftExpectedDate", "2-1-2027").put("giftBringFromLoc", "Rome").put("giftPrice", price).put("giftType", giftType)
                        .put("giftImgUrl", "").put("tripLat", "").put("tripLng", "").put("travelerTripID", tripID)
                        .put("giftDeliverByName", "").put("giftDeliverByUserName", traveller).put("giftApprovalImg1", "")
                        .put("giftApprovalImg2", "").put("giftApprovalImg3", "").put("giftApprovalDesc", "").put("giftApproved", 0)));
        String giftID = AppRun.insert(gift);
        trip.getJSONArray("trips").getJSONObject(0).put("deliveryGiftID", giftID);
        App42API.buildStorageService().updateDocumentByDocId(Configuration.dbName, Configuration.collectionName, tripID, trip, NONE);
        // Each user gets a Stripe record unless one exists; without one, adding goes to
        // StripeConnectActivity, as the gate test shows.
        for (String user : new String[]{owner, traveller}) {
            if (find(Configuration.stripeCollectionName, user) == null) {
                AppRun.insert(Configuration.stripeCollectionName, new JSONObject().put("username", user).put("email", user + "@mail.example")
                        .put("stripeAccountID", "acct_" + user));
            }
        }
        return new String[]{giftID, tripID};
    }

    /** The traveller's proof as DeliverOfGiftUserActivity leaves it on the gift. */
    static void proofSent(String giftID) throws Exception {
        // Reads the gift, sets the first photo and the description on its first gifts entry, and
        // writes the document back; NONE fails the test if the write fails.
        JSONObject doc = doc(giftID);
        doc.getJSONArray("gifts").getJSONObject(0).put("giftApprovalImg1", "file:///proof.jpg").put("giftApprovalDesc", "Bought");
        App42API.buildStorageService().updateDocumentByDocId(Configuration.dbName, Configuration.collectionName, giftID, doc, NONE);
    }

    /** The owner's path: their gift list, the gift's details, the deliverer's card. */
    static DeliveryByTravelerActivity deliveryScreen(String owner) throws Exception {
        // Signs the owner in, opens the first gift in their list, then the deliverer's card.
        DashBoard dash = signIn(owner);
        clickRow(dash, R.id.giftList, R.id.callerCard);
        GiftDetailsViewActivity details = open(GiftDetailsViewActivity.class);
        details.findViewById(R.id.deliveryBoy).performClick();
        return open(DeliveryByTravelerActivity.class);
    }

    /** Pay, then Yes on the confirmation and, once Talrivel's fee is paid, on the checkout dialog: the dialogs answered. */
    static int pay(DeliveryByTravelerActivity screen) throws Exception {
        // The count of dialogs answered: 1 when only the confirmation appears, 2 when the checkout
        // dialog follows.
        int answered = 0;
        screen.findViewById(R.id.btnDeliveryPay).performClick();
        AppRun.idle();
        for (String tag : new String[]{"confirmation", "checkout"}) {
            // The toast count is taken before Yes is clicked, so await waits for a toast that
            // comes after it.
            int toasts = ShadowToast.shownToastCount();
            DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
            // A dialog that is not shown ends the loop. With the fee unpaid, the checkout dialog
            // never appears and pay returns 1.
            if (dialog == null) break;
            dialog.getDialog().findViewById(R.id.btnYes).performClick();
            answered++;
            AppRun.idle();
            // After the confirmation, the wait also ends once the checkout dialog is shown, which
            // may happen without a toast.
            await(() -> ShadowToast.shownToastCount() > toasts
                    || tag.equals("confirmation") && screen.getSupportFragmentManager().findFragmentByTag("checkout") != null);
        }
        return answered;
    }

    /** Stripe is called on a worker thread: waits (bounded) until DONE holds. */
    static void await(Callable<Boolean> done) throws Exception {
        // At most 250 rounds of 20 ms, about 5 seconds, running queued main-thread work each
        // round. If DONE never holds, it returns quietly and the caller's assertions report the
        // failure.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            AppRun.idle();
        }
    }

    /**
     * Clears the sign-in flag and puts the device in Oslo, then signs USER in through AppRun.
     */
    static DashBoard signIn(String user) {
        Pref.putInt("LOGGED_IN", 0);
        here();
        return AppRun.signIn(user);
    }

    /** The device stands in Oslo. */
    static void here() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.91);
        here.setLongitude(10.75);
        // simulateLocation feeds the fix to the location manager shadow, with GPS turned on first.
        shadowOf(lm).simulateLocation(here);
    }

    static void yes() {
        // Queued work runs first so the dialog exists; the latest dialog must be a support
        // AlertDialog, and its positive button is clicked.
        AppRun.idle();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    static void clickRow(Activity activity, int listId, int cardId) {
        // Clicks the first row.
        clickRow(activity, listId, cardId, 0);
    }

    static void clickRow(Activity activity, int listId, int cardId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // The list is measured and laid out at a fixed 720 by 2000 so its view holders are bound;
        // without a layout, findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        // Started activities left from earlier steps are drained, so open sees only what this
        // click starts.
        while (next() != null) {
        }
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(cardId).performClick();
    }

    static Intent next() {
        // Removes and returns the next activity intent started in the application, or null once
        // the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Builds the activity the last click started. */
    static <T extends FragmentActivity> T open(Class<T> type) {
        AppRun.idle();
        Intent intent = null;
        // Keeps the last intent started; if none was started, intent stays null and the next line
        // throws NullPointerException.
        for (Intent i; (i = next()) != null; ) intent = i;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume, and queued work is run
        // before it is returned.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppRun.idle();
        return activity;
    }

    /**
     * Concatenates the "message" extra of every started service and empties the queue; a service
     * without one adds "null".
     */
    static String drainServices() {
        AppRun.idle();
        StringBuilder all = new StringBuilder();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            all.append(i.getStringExtra("message"));
        }
        return all.toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static JSONObject doc(String id) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        // found[0] is read as soon as the call returns, so this works only when the storage
        // service calls back before returning.
        App42API.buildStorageService().findDocumentById(Configuration.dbName, Configuration.collectionName, id, first(found));
        return found[0];
    }

    /** A callback that keeps the first document found in FOUND (null when none is). */
    static App42CallBack first(final JSONObject[] found) {
        return new App42CallBack() {
            public void onSuccess(Object r) {
                try {
                    found[0] = new JSONObject(((Storage) r).getJsonDocList().get(0).getJsonDoc());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            public void onException(Exception e) {
            }
        };
    }

    static JSONObject gift(String id) throws Exception {
        // The first entry of the gift document's "gifts" array.
        return doc(id).getJSONArray("gifts").getJSONObject(0);
    }

    /** The user's documents of TYPE in the trip/gift collection. */
    static JSONArray docs(String user, String type) throws Exception {
        final JSONArray all = new JSONArray();
        // Collects every document whose username matches as a string, then keeps those whose
        // "type" equals TYPE; a document without "type" throws JSONException.
        App42API.buildStorageService().findDocumentByKeyValue(Configuration.dbName, Configuration.collectionName, "username", user, new App42CallBack() {
            public void onSuccess(Object r) {
                for (Storage.JSONDocument d : ((Storage) r).getJsonDocList()) {
                    all.put(d.getJsonDoc());
                }
            }

            public void onException(Exception e) {
            }
        });
        JSONArray typed = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = new JSONObject(all.getString(i));
            if (d.getString("type").equals(type)) typed.put(d);
        }
        return typed;
    }

    /** The document keyed "username" = USER in COLLECTION (null: the App42 user, as a yes/no). */
    static JSONObject find(String collection, String user) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        if (collection == null) {
            // The user service gives no document: an empty JSONObject marks a user that exists,
            // and null one it does not know.
            App42API.buildUserService().getUser(user, new App42CallBack() {
                public void onSuccess(Object r) {
                    found[0] = new JSONObject();
                }

                public void onException(Exception e) {
                }
            });
            return found[0];
        }
        App42API.buildStorageService().findDocumentByKeyValue(Configuration.dbName, collection, "username", user, first(found));
        return found[0];
    }

    /**
     * The callback for writes: success is ignored, and any exception becomes an AssertionError so
     * a failed write fails the test.
     */
    static final App42CallBack NONE = new App42CallBack() {
        public void onSuccess(Object r) {
        }

        public void onException(Exception e) {
            throw new AssertionError(e);
        }
    };
}
