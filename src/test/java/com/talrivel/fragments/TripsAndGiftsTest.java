/*
 * Robolectric tests that drive the dashboard through its screens to add, list, edit, delete and
 * view trips and gifts, then read the stored documents back through the App42 storage service to
 * check what was saved. Each test begins with start, which sets a GPS fix and an account record
 * for a fresh user before registering, so users never share documents. The helpers repeat one
 * pattern: open a form from the floating button or the drawer, fill it, pick dates and pictures
 * through dialogs or activities started for a result, save, and confirm with yes. AppRun.idle is
 * called after each action before anything is read back. update and delete change the store
 * directly, so a test can alter data behind the screens.
 */
package com.talrivel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivel.AppRun;
import com.talrivel.R;
import com.talrivel.activities.DashBoard;
import com.talrivel.activities.DeliverOfGiftUserActivity;
import com.talrivel.activities.DeliveryByTravelerActivity;
import com.talrivel.activities.FullImageViewActivity;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.MainApplication;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.storage.GeoTag;
import com.shephertz.app42.paas.sdk.android.storage.Query;
import com.shephertz.app42.paas.sdk.android.storage.QueryBuilder;
import com.shephertz.app42.paas.sdk.android.storage.QueryBuilder.GeoOperator;
import com.shephertz.app42.paas.sdk.android.storage.Storage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Trips and gifts from the app's start, against the App42 stand-in: add, list, edit, delete, details. */
@RunWith(RobolectricTestRunner.class)
public class TripsAndGiftsTest {

    /**
     * Adds one trip through the home button and one through the drawer, then checks the toast, the
     * stored fields and that both can be found by location.
     */
    @Test
    public void addTwoTripsFromHomeAndDrawerTaggedWithThePosition() throws Exception {
        DashBoard dash = start("f-trip1", "Fay Trip");
        // The toast is checked before the second trip is added, because that save would show a
        // newer toast.
        addTrip(dash, false, "Lisbon", "Oslo", "Work trip");
        assertEquals(dash.getString(R.string.trip_saved_successfully), ShadowToast.getTextOfLatestToast());
        addTrip(dash, true, "Rome", "Paris", "Holiday");
        List<JSONObject> trips = docs("f-trip1", "trip");
        assertEquals(2, trips.size());
        // docs returns the oldest first, so index 1 is the Rome trip added through the drawer;
        // each stored document holds its single trip in the "trips" array.
        JSONObject t = trips.get(1).getJSONArray("trips").getJSONObject(0);
        // The dates come from pickDate(2031, 5, 10) and (2031, 5, 20); DatePickerDialog months
        // count from zero, so month 5 is stored as 6, giving 6-10-2031 and 6-20-2031 in
        // month-day-year form.
        assertEquals("Rome|Paris|Holiday|6-10-2031|6-20-2031", t.getString("fromPlace") + "|" + t.getString("toPlace")
                + "|" + t.getString("desc") + "|" + t.getString("fromDate") + "|" + t.getString("toDate"));
        assertEquals("Fay Trip", trips.get(0).getString("name"));
        // both are found near the device's position
        final int[] near = {0};
        // These are the coordinates of the fix simulated in start, so both trips saved with that
        // fix should lie within the radius of 1 given below.
        GeoTag here = new GeoTag();
        here.setLat(new BigDecimal("38.72"));
        here.setLng(new BigDecimal("-9.14"));
        // near is a one-element array so the anonymous callback can change the count.
        App42API.buildStorageService().findDocumentsByLocation(Configuration.dbName, Configuration.collectionName,
                QueryBuilder.buildGeoQuery(here, GeoOperator.NEAR, new BigDecimal(1)), new App42CallBack() {
                    public void onSuccess(Object o) {
                        for (Storage.JSONDocument d : ((Storage) o).getJsonDocList()) {
                            // Matching the quoted username inside the raw JSON text counts only
                            // this user's documents among everything found nearby.
                            if (d.getJsonDoc().contains("\"f-trip1\"")) near[0]++;
                        }
                    }

                    public void onException(Exception e) {
                    }
                });
        // The count is read as soon as findDocumentsByLocation returns, so this relies on the
        // callback having run by then.
        assertEquals(2, near[0]);
    }

    /**
     * Checks three refusals in turn: a to-date before the from-date, an empty description, and
     * saving with no position available.
     */
    @Test
    public void addTripRefusesAnEmptyFieldAToDateBeforeTheFromDateAndNoPosition() throws Exception {
        DashBoard dash = start("f-trip2", "Fay Refused");
        Fragment f = openAddTrip(dash, false);
        View v = f.getView();
        v.findViewById(R.id.edtFromDate).performClick();
        pickDate(f, dash.getString(R.string.datePicker1), 2031, 5, 10);
        v.findViewById(R.id.edtToDate).performClick();
        // Day 9 is one day before the from-date of day 10, which must raise the toast and leave
        // the to-date field empty.
        pickDate(f, dash.getString(R.string.datePicker1), 2031, 5, 9);
        assertEquals(dash.getString(R.string.date_should_not), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(v, R.id.edtToDate));
        v.findViewById(R.id.btnSaveTrip).performClick();
        assertEquals(dash.getString(R.string.required_field), error(v, R.id.input_layout_tripDesc));
        // The provider is disabled before a second form is opened, so that form has no fix to save
        // with.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        f = openAddTrip(dash, true); // a new form reads no position
        v = f.getView();
        // Dates are typed straight into the fields here, because this step only checks the missing
        // position.
        fill(v, R.id.edtDesc, "desc", R.id.edtFromDate, "6-10-2031", R.id.edtToDate, "6-12-2031",
                R.id.edtFromLocation, "A", R.id.edtToLocation, "B");
        v.findViewById(R.id.btnSaveTrip).performClick();
        assertEquals(dash.getString(R.string.location_not_initialized), ShadowToast.getTextOfLatestToast());
        // Neither attempt may have stored a trip.
        assertEquals(0, docs("f-trip2", "trip").size());
    }

    /**
     * Lists two trips, edits the first, deletes the second, then checks that a confirmed trip
     * refuses the long-press menu.
     */
    @Test
    public void myTripsListEditAndDeleteOnlyWhileOpen() throws Exception {
        DashBoard dash = start("f-trip3", "Fay Mine");
        addTrip(dash, false, "Lisbon", "Oslo", "one");
        addTrip(dash, false, "Rome", "Paris", "two");
        // Tab 1 of the home pager holds the trips list.
        RecyclerView rv = list(dash, 1, R.id.rcTripList);
        assertEquals("Lisbon,Rome", column(rv, R.id.txtFromPlace));

        menu(dash, row(rv, 0), R.id.menu_edit);
        DialogFragment edit = (DialogFragment) dash.getSupportFragmentManager().findFragmentByTag("update_trip_fragment");
        // Setting the description to empty must block the update until it is filled again.
        fill(edit.getView(), R.id.edtFromLocation, "Porto", R.id.edtDesc, "");
        edit.getView().findViewById(R.id.btnUpdate).performClick();
        assertEquals(dash.getString(R.string.required_field), error(edit.getView(), R.id.input_layout_tripDesc));
        fill(edit.getView(), R.id.edtDesc, "one, changed");
        edit.getView().findViewById(R.id.btnUpdate).performClick();
        // A valid update asks for confirmation, which yes accepts.
        yes();
        // rv is the same list object as before, so this shows it was refreshed in place.
        assertEquals("Porto,Rome", column(rv, R.id.txtFromPlace)); // reloaded on "updateTripData"
        JSONObject first = docs("f-trip3", "trip").get(0);
        assertEquals("one, changed", first.getJSONArray("trips").getJSONObject(0).getString("desc"));

        // Row 1 is the Rome trip; deleting it leaves one stored trip.
        menu(dash, row(rv, 1), R.id.menu_delete);
        assertEquals(dash.getString(R.string.trip_Delete), ShadowToast.getTextOfLatestToast());
        assertEquals(1, docs("f-trip3", "trip").size());

        // JSONObject.put returns the same object, so the stored trip is saved again with
        // isRequestConfirmed set to 1; the list is then reopened so the row carries the new flag.
        update(first.put("isRequestConfirmed", 1));
        rv = list(dash, 1, R.id.rcTripList);
        row(rv, 0).performLongClick();
        assertEquals(dash.getString(R.string.can_not_perform), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens details for an unconfirmed trip and for a trip confirmed against a gift, and follows
     * the gift card to the delivery screen.
     */
    @Test
    public void tripDetailsShowTheTripAndTheConfirmedGiftCardOpensTheDelivery() throws Exception {
        DashBoard dash = start("f-trip4", "Fay Details");
        addTrip(dash, false, "Lisbon", "Oslo", "no request yet");
        addTrip(dash, false, "Rome", "Paris", "confirmed");
        // The gift belongs to another user and is inserted directly; the returned id becomes the
        // trip's deliveryGiftID.
        String giftId = AppRun.insert(giftDoc("f-owner4", "Scarf"));
        JSONObject confirmed = docs("f-trip4", "trip").get(1).put("isRequestConfirmed", 1);
        // The nested trip object is changed in place, so the update on the next line stores these
        // fields with the rest of the document.
        confirmed.getJSONArray("trips").getJSONObject(0).put("deliveryGiftID", giftId).put("giftDeliverOfUserName", "f-owner4");
        update(confirmed);

        RecyclerView rv = list(dash, 1, R.id.rcTripList);
        // Row 0 is the Lisbon trip, which has no request, so its gift card must be disabled.
        Activity open = details(dash, row(rv, 0));
        assertEquals("Lisbon|Oslo|6-10-2031|6-20-2031|no request yet", text(open, R.id.lbltripFromLoc) + "|"
                + text(open, R.id.lblTripToLoc) + "|" + text(open, R.id.lblFromDate) + "|" + text(open, R.id.lblTripToDate)
                + "|" + text(open, R.id.lblDesc));
        assertEquals(open.getString(R.string.no_gift_request), text(open, R.id.lblDeliveryStatusDeliveryBy));
        assertFalse(open.findViewById(R.id.giftUserCard).isEnabled());

        Activity details = details(dash, row(rv, 1));
        assertEquals("f-owner4|Scarf", text(details, R.id.lblGiftUser) + "|" + text(details, R.id.lblUserGiftTitle));
        // The intent carries the gift id, this trip's document id and the gift owner's name under
        // PROFILE_IMG_USER.
        details.findViewById(R.id.giftUserCard).performClick();
        Intent deliver = shadowOf(details).getNextStartedActivity();
        assertEquals(DeliverOfGiftUserActivity.class.getName(), deliver.getComponent().getClassName());
        assertEquals(giftId + "|" + confirmed.getString("_id") + "|f-owner4", deliver.getStringExtra("GIFT_ID") + "|"
                + deliver.getStringExtra("TRIP_ID") + "|" + deliver.getStringExtra("PROFILE_IMG_USER"));
    }

    /**
     * Adds a gift without and a gift with a picture, and checks both carry the user's avatar URL
     * in profile_img.
     */
    @Test
    public void addTwoGiftsWithAndWithoutAPictureCarryingTheUsersPicture() throws Exception {
        start("f-gift1", "Fay Gift");
        String avatar = avatar("f-gift1");
        // The dashboard is rebuilt after the avatar exists, and both gifts saved from it must then
        // hold that avatar's URL.
        DashBoard dash = restart();
        addGift(dash, false, "Scarf", "25.50", R.id.rdSouvenir, null);
        assertEquals(dash.getString(R.string.save_Gift), ShadowToast.getTextOfLatestToast());
        addGift(dash, true, "Tea", "10", R.id.rdPackaged, "tea");
        List<JSONObject> gifts = docs("f-gift1", "gift");
        assertEquals(2, gifts.size());
        JSONObject scarf = gifts.get(0).getJSONArray("gifts").getJSONObject(0);
        JSONObject tea = gifts.get(1).getJSONArray("gifts").getJSONObject(0);
        // addGift always types Lisbon and picks (2031, 5, 15), giving 6-15-2031; with no picture
        // giftImgUrl is stored as an empty string, hence the trailing bar.
        assertEquals("Scarf|25.50|Souvenir|Lisbon|6-15-2031|", scarf.getString("giftName") + "|" + scarf.getString("giftPrice")
                + "|" + scarf.getString("giftType") + "|" + scarf.getString("giftBringFromLoc") + "|"
                + scarf.getString("giftExpectedDate") + "|" + scarf.getString("giftImgUrl"));
        // The packaged option is stored as "Package", while the souvenir option is stored as
        // "Souvenir".
        assertEquals("Package", tea.getString("giftType"));
        // The stored URL is parsed back to a path, which must name an existing file.
        assertTrue(new File(Uri.parse(tea.getString("giftImgUrl")).getPath()).isFile()); // the uploaded copy
        assertEquals(avatar, gifts.get(0).getString("profile_img"));
        assertEquals(avatar, gifts.get(1).getString("profile_img"));
    }

    /**
     * Checks the required-field error and both price errors, and that a price with three decimals
     * cannot be typed.
     */
    @Test
    public void addGiftRefusesAnEmptyFieldAndAPriceOutOfRange() throws Exception {
        DashBoard dash = start("f-gift2", "Fay Refused");
        Fragment f = openAddGift(dash, true);
        View v = f.getView();
        // The gift name is left empty, so the save must flag input_layout_giftName.
        fill(v, R.id.edtGiftLoc, "Lisbon", R.id.edtGiftDesc, "d", R.id.edtGiftPrice, "20");
        v.findViewById(R.id.btnSaveGift).performClick();
        assertEquals(dash.getString(R.string.required_field), error(v, R.id.input_layout_giftName));
        // 20000 and 9.99 fail with two different messages, both shown on the price field.
        fill(v, R.id.edtGiftname, "Scarf", R.id.edtGiftExpectedDate, "6-15-2031", R.id.edtGiftPrice, "20000");
        v.findViewById(R.id.btnSaveGift).performClick();
        assertEquals(dash.getString(R.string.price_should_not), error(v, R.id.input_layout_giftPrice));
        fill(v, R.id.edtGiftPrice, "9.99");
        v.findViewById(R.id.btnSaveGift).performClick();
        assertEquals(dash.getString(R.string.price_should_not2), error(v, R.id.input_layout_giftPrice));
        // The input filter rejects the three-decimal text, so the field keeps 9.99.
        fill(v, R.id.edtGiftPrice, "12.345"); // DecimalFilter keeps the last valid price
        assertEquals("9.99", text(v, R.id.edtGiftPrice));
        assertEquals(0, docs("f-gift2", "gift").size());
    }

    /**
     * Edits a gift keeping its saved picture, edits another with a new picture, then deletes both.
     */
    @Test
    public void myGiftsListEditWithAndWithoutANewPictureAndDelete() throws Exception {
        DashBoard dash = start("f-gift3", "Fay Mine");
        addGift(dash, false, "Scarf", "25", R.id.rdSouvenir, "scarf");
        addGift(dash, true, "Tea", "12", R.id.rdPackaged, null);
        // Tab 0 of the home pager holds the gifts list.
        RecyclerView rv = list(dash, 0, R.id.giftList);
        assertEquals("Scarf,Tea", column(rv, R.id.giftName));
        // The saved URL is kept so the edit that cancels the picker can be checked to leave it
        // unchanged.
        String scarfUrl = docs("f-gift3", "gift").get(0).getJSONArray("gifts").getJSONObject(0).getString("giftImgUrl");

        // the picker opened and cancelled keeps the saved picture
        DialogFragment edit = editGift(dash, row(rv, 0));
        // A lone dot is not a valid price and must be refused with the second price message.
        fill(edit.getView(), R.id.edtGiftPrice, ".");
        edit.getView().findViewById(R.id.btnUpdate).performClick();
        assertEquals(dash.getString(R.string.price_should_not2), error(edit.getView(), R.id.input_layout_giftPrice));
        fill(edit.getView(), R.id.edtGiftPrice, "25");
        edit.getView().findViewById(R.id.imgGift).performClick();
        // Tapping the picture starts an activity for a result; answer presses Cancel there and
        // hands the result back to the dashboard.
        answer(dash, "Cancel");
        fill(edit.getView(), R.id.edtGiftDesc, "wool");
        edit.getView().findViewById(R.id.btnUpdate).performClick();
        assertEquals(dash.getString(R.string.gift_updated), ShadowToast.getTextOfLatestToast());
        JSONObject scarf = docs("f-gift3", "gift").get(0);
        assertEquals("wool|" + scarfUrl, scarf.getJSONArray("gifts").getJSONObject(0).getString("giftDesc") + "|"
                + scarf.getJSONArray("gifts").getJSONObject(0).getString("giftImgUrl"));
        // After an update approvalDate is stored as an empty string; the same holds for the second
        // gift below.
        assertEquals("", scarf.getString("approvalDate"));

        // a new picture goes onto the dialog shown and is uploaded on update
        edit = editGift(dash, row(rv, 1));
        edit.getView().findViewById(R.id.imgGift).performClick();
        // pickPicture writes green.png, picks it and accepts the crop; the dialog's label must
        // then name a .jpg file.
        pickPicture(dash, "green");
        assertTrue(text(edit.getView(), R.id.txtChooseImg).endsWith(".jpg"));
        fill(edit.getView(), R.id.edtGiftname, "Green tea");
        edit.getView().findViewById(R.id.btnUpdate).performClick();
        yes();
        assertEquals("Scarf,Green tea", column(rv, R.id.giftName)); // reloaded on "updateData"
        JSONObject tea = docs("f-gift3", "gift").get(1);
        // The new picture is uploaded on update, and its stored URL starts with "file:".
        assertTrue(tea.getJSONArray("gifts").getJSONObject(0).getString("giftImgUrl").startsWith("file:"));
        assertEquals("", tea.getString("approvalDate"));

        // Row 0 is the scarf; deleting it leaves Green tea as the only stored gift.
        menu(dash, row(rv, 0), R.id.menu_delete);
        assertEquals(dash.getString(R.string.gift_Delete), ShadowToast.getTextOfLatestToast());
        assertEquals("Green tea", docs("f-gift3", "gift").get(0).getJSONArray("gifts").getJSONObject(0).getString("giftName"));
        menu(dash, row(rv, 0), R.id.menu_delete); // the row bound second now stands first
        assertTrue(docs("f-gift3", "gift").isEmpty());
    }

    /**
     * Removes a trip and a gift from the store behind the lists, then checks the failed edit and
     * the pulls that reload empty lists.
     */
    @Test
    public void aTripOrGiftRemovedMeanwhileFailsItsEditWithAnErrorAndThePullStops() throws Exception {
        DashBoard dash = start("f-gone", "Fay Gone");
        addTrip(dash, false, "Lisbon", "Oslo", "one");
        addGift(dash, false, "Scarf", "25", R.id.rdSouvenir, null);
        RecyclerView trips = list(dash, 1, R.id.rcTripList);
        // The trip is deleted after the list is shown but before it is edited, so the update
        // targets a document that no longer exists.
        delete(docs("f-gone", "trip").get(0));
        menu(dash, row(trips, 0), R.id.menu_edit);
        ((DialogFragment) dash.getSupportFragmentManager().findFragmentByTag("update_trip_fragment")).getView()
                .findViewById(R.id.btnUpdate).performClick();
        yes();
        // Only the error prefix is checked, since the rest of the message comes from the failed
        // call.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(dash.getString(R.string.error_colon)));
        // After the pull the spinner must be off and the list empty.
        assertFalse(pull(dash, R.id.refreshTrips).isRefreshing());
        assertEquals(0, trips.getAdapter().getItemCount());

        RecyclerView gifts = list(dash, 0, R.id.giftList);
        // The gift is removed directly; pulling the gifts list must stop its spinner and show no
        // rows.
        delete(docs("f-gone", "gift").get(0));
        assertFalse(pull(dash, R.id.refreshGifts).isRefreshing());
        assertEquals(0, gifts.getAdapter().getItemCount());
    }

    /**
     * Checks gift details before confirmation, the full-picture screen, and the delivery screen
     * once a traveller is set.
     */
    @Test
    public void giftDetailsFullPictureAndTheDeliveryOnceATravellerDelivers() throws Exception {
        DashBoard dash = start("f-gift4", "Fay Details");
        addGift(dash, false, "Scarf", "25", R.id.rdSouvenir, "red");
        addGift(dash, true, "Tea", "12", R.id.rdPackaged, null);
        // The tea gift is marked confirmed with a traveller name and a trip id written straight
        // into the store.
        JSONObject tea = docs("f-gift4", "gift").get(1).put("isRequestConfirmed", 1);
        tea.getJSONArray("gifts").getJSONObject(0).put("giftDeliverByUserName", "f-traveller4").put("travelerTripID", "trip-4");
        update(tea);
        RecyclerView rv = list(dash, 0, R.id.giftList);

        Activity scarf = details(dash, row(rv, 0));
        // The price is shown with a dollar sign and the type with a "Type - " prefix.
        assertEquals("Scarf|$25|Type - Souvenir", text(scarf, R.id.detailgiftname) + "|" + text(scarf, R.id.lblprice)
                + "|" + text(scarf, R.id.txtGiftType));
        assertEquals(scarf.getString(R.string.gift_not_confirmed), text(scarf, R.id.lblDeliveryStatusDeliveryBy));
        // An unconfirmed gift's delivery view must not respond to taps.
        assertFalse(scarf.findViewById(R.id.deliveryBoy).isClickable());
        scarf.findViewById(R.id.imgGiftDetailImg).performClick();
        Intent full = shadowOf(scarf).getNextStartedActivity();
        assertEquals(FullImageViewActivity.class.getName(), full.getComponent().getClassName());
        // The tap leaves the stored picture URL in MainApplication for the full-picture screen to
        // read.
        assertEquals(docs("f-gift4", "gift").get(0).getJSONArray("gifts").getJSONObject(0).getString("giftImgUrl"),
                MainApplication.getInstance().getGiftpic1());
        // The full-picture screen is built from that intent to check it sets up.
        Robolectric.buildActivity(FullImageViewActivity.class, full).setup();

        Activity delivered = details(dash, row(rv, 1));
        assertEquals("f-traveller4", text(delivered, R.id.lblDeliverBy));
        delivered.findViewById(R.id.deliveryBoy).performClick();
        Intent pay = shadowOf(delivered).getNextStartedActivity();
        assertEquals(DeliveryByTravelerActivity.class.getName(), pay.getComponent().getClassName());
        // The delivery intent carries the trip id, this gift's document id and the traveller's
        // name under DELIVERY_BOY_PIC.
        assertEquals("trip-4|" + tea.getString("_id") + "|f-traveller4", pay.getStringExtra("TRIP_ID") + "|"
                + pay.getStringExtra("GIFT_ID") + "|" + pay.getStringExtra("DELIVERY_BOY_PIC"));
    }

    // ---- helpers ----

    /** Registers USER with a GPS fix and a Stripe account, and returns the dashboard. */
    static DashBoard start(String user, String name) throws Exception {
        // The fix is stamped with the current time, and it is simulated only after the GPS
        // provider is enabled.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.72);
        fix.setLongitude(-9.14);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).simulateLocation(fix);
        // An account record keyed by username is stored before registering, so the new user
        // already has one.
        AppRun.insert(Configuration.stripeCollectionName, new JSONObject().put("username", user)
                .put("email", user + "@mail.example").put("stripeAccountID", "acct_" + user));
        return AppRun.register(user, name);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The app started again (the user already signed in). */
    static DashBoard restart() {
        // setup runs the activity's lifecycle through to resume before AppRun.idle is called.
        DashBoard dash = Robolectric.buildActivity(DashBoard.class).setup().get();
        AppRun.idle();
        return dash;
    }

    /** Gives USER a current picture and returns its URL. */
    static String avatar(String user) throws Exception {
        // A one-element array lets the callback hand the URL back.
        final String[] url = {null};
        // The avatar's file is a blue PNG under the app's files directory; the URL is read right
        // after the call, so the callback must have run by then.
        App42API.buildAvatarService().createAvatar("me", user, png("avatar-" + user, Color.BLUE).getPath(), "",
                new App42CallBack() {
                    public void onSuccess(Object o) {
                        url[0] = ((Avatar) o).getURL();
                    }

                    public void onException(Exception e) {
                        // A failed upload fails the test.
                        throw new AssertionError(e);
                    }
                });
        return url[0];
    }

    static void nav(DashBoard dash, int id) {
        // Calls the dashboard's drawer handler with the real menu item, the same path a tap in the
        // drawer takes.
        dash.onNavigationItemSelected(((NavigationView) dash.findViewById(R.id.nav_view)).getMenu().findItem(id));
        AppRun.idle();
    }

    /**
     * With drawer true the drawer item navId is used, otherwise the button fabId is clicked;
     * either way the fragment now in fragment_layout is returned.
     */
    static Fragment open(DashBoard dash, boolean drawer, int navId, int fabId) {
        if (drawer) {
            nav(dash, navId);
        } else {
            dash.findViewById(fabId).performClick();
            AppRun.idle();
        }
        return dash.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
    }

    static Fragment openAddTrip(DashBoard dash, boolean drawer) {
        return open(dash, drawer, R.id.nav_addTrip, R.id.fab_addtrip);
    }

    static Fragment openAddGift(DashBoard dash, boolean drawer) {
        return open(dash, drawer, R.id.nav_addGift, R.id.fab_addGift);
    }

    /** Fills Add trip (dates by the pickers) and confirms. */
    static void addTrip(DashBoard dash, boolean drawer, String from, String to, String desc) {
        Fragment f = openAddTrip(dash, drawer);
        View v = f.getView();
        // Text fields are filled before the date pickers open, and the from-date is picked before
        // the to-date.
        fill(v, R.id.edtDesc, desc, R.id.edtFromLocation, from, R.id.edtToLocation, to);
        v.findViewById(R.id.edtFromDate).performClick();
        pickDate(f, dash.getString(R.string.datePicker1), 2031, 5, 10);
        v.findViewById(R.id.edtToDate).performClick();
        pickDate(f, dash.getString(R.string.datePicker1), 2031, 5, 20);
        v.findViewById(R.id.btnSaveTrip).performClick();
        AppRun.idle();
        // The save asks for confirmation, which yes accepts.
        yes();
    }

    /** Fills Add gift (date by the picker, PICTURE through picker and cropper when not null) and confirms. */
    static void addGift(DashBoard dash, boolean drawer, String name, String price, int type, String picture) throws Exception {
        Fragment f = openAddGift(dash, drawer);
        View v = f.getView();
        fill(v, R.id.edtGiftname, name, R.id.edtGiftLoc, "Lisbon", R.id.edtGiftDesc, name + " please", R.id.edtGiftPrice, price);
        v.findViewById(type).performClick();
        v.findViewById(R.id.edtGiftExpectedDate).performClick();
        // Month 5 of a zero-based picker is stored as 6, so this date becomes 6-15-2031.
        pickDate(f, "Date Picker1", 2031, 5, 15);
        if (picture != null) {
            v.findViewById(R.id.imgGift).performClick();
            pickPicture(dash, picture);
        }
        v.findViewById(R.id.btnSaveGift).performClick();
        AppRun.idle();
        yes();
    }

    static void pickDate(Fragment host, String tag, int y, int m, int d) {
        AppRun.idle();
        // The picker is a DialogFragment in the host's child manager found by tag; its date is set
        // and its positive button pressed.
        DatePickerDialog dlg = (DatePickerDialog) ((DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
        dlg.updateDate(y, m, d);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    /** A picture NAME.png in the device's Pictures folder, picked in TedPicker and cropped. */
    static void pickPicture(DashBoard dash, String name) throws Exception {
        // The picture goes into the public Pictures folder; png adds the .png suffix, which is why
        // the picker entry is chosen by NAME.png, after which OK accepts the crop.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        png(dir + "/" + name, Color.RED);
        answer(dash, name + ".png");
        answer(dash, "OK");
    }

    static File png(String path, int colour) throws Exception {
        // Relative paths are placed under the app's files directory and absolute ones kept; ".png"
        // is always appended, so callers pass names without it.
        File f = new File(path.startsWith("/") ? path : RuntimeEnvironment.getApplication().getFilesDir() + "/" + path);
        f = new File(f.getPath() + ".png");
        f.getParentFile().mkdirs();
        // A 40 by 30 bitmap filled with one colour is enough for the picker and the upload.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Runs the activity DASH started for a result, taps the button labelled BUTTON and hands the result back. */
    static void answer(DashBoard dash, String button) throws Exception {
        // The activity the dashboard last started for a result is built and shown, the labelled
        // button is tapped, and receiveResult passes its result code and data back to the
        // dashboard.
        Intent asked = shadowOf(dash).getNextStartedActivityForResult().intent;
        Activity a = run(asked);
        find(a.getWindow().getDecorView(), button).performClick();
        shadowOf(dash).receiveResult(asked, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        AppRun.idle();
    }

    static Activity run(Intent i) throws Exception {
        // The class named in the intent's component is loaded, checked to be an Activity and set
        // up with the same intent.
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }

    static View find(View v, String label) {
        // Depth first: the first TextView, buttons included, whose text equals the label is
        // returned, or null if none matches.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens Home from the drawer, turns to TAB (0 gifts, 1 trips) and returns its list. */
    static RecyclerView list(DashBoard dash, int tab, int listId) {
        // Home is opened first so the list is freshly built before the pager turns to the tab.
        nav(dash, R.id.nav_home);
        ((ViewPager) dash.findViewById(R.id.viewpager)).setCurrentItem(tab);
        AppRun.idle();
        // Pages are the home fragment's child fragments; those without a view are skipped, and the
        // first holding listId wins.
        for (Fragment f : dash.getSupportFragmentManager().findFragmentById(R.id.fragment_layout).getChildFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(listId) != null) return (RecyclerView) f.getView().findViewById(listId);
        }
        throw new AssertionError("no list");
    }

    static View row(RecyclerView rv, int i) {
        AppRun.idle();
        // Only rows already laid out have a holder at their position.
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Row texts are joined with commas, such as "Lisbon,Rome".
     */
    static String column(RecyclerView rv, int id) {
        AppRun.idle();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            b.append(i > 0 ? "," : "").append(text(row(rv, i), id));
        }
        return b.toString();
    }

    /** Long-presses ROW and picks ITEM from its menu. */
    static void menu(DashBoard dash, View row, int item) {
        // The long press opens a popup; the latest popup window's content is searched for its
        // ListView and the item is matched by its menu id.
        row.performLongClick();
        AppRun.idle();
        ListView lv = listView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((MenuItem) lv.getAdapter().getItem(i)).getItemId() == item) lv.performItemClick(null, i, lv.getAdapter().getItemId(i));
        }
        AppRun.idle();
    }

    static ListView listView(View v) {
        if (v instanceof ListView) return (ListView) v;
        // The loop condition checks for a ViewGroup, so any other view returns null at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listView(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static DialogFragment editGift(DashBoard dash, View row) {
        menu(dash, row, R.id.menu_edit);
        // The gift edit dialog uses the tag "update_fragment", unlike the trip dialog's
        // "update_trip_fragment".
        return (DialogFragment) dash.getSupportFragmentManager().findFragmentByTag("update_fragment");
    }

    /** Taps ROW and returns the details screen it starts. */
    static Activity details(DashBoard dash, View row) throws Exception {
        row.performClick();
        // The row's click must have started an activity for this to find an intent.
        Intent i = shadowOf(dash).getNextStartedActivity();
        Activity a = run(i);
        AppRun.idle();
        return a;
    }

    /** Sets text on the fields of ROOT: id, text, id, text, ... */
    static void fill(View root, Object... idText) {
        // Arguments come in pairs: an Integer id followed by its String text.
        for (int i = 0; i < idText.length; i += 2) {
            ((TextView) root.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String error(View root, int id) {
        // String.valueOf turns an absent error into the text "null", so comparisons with a message
        // still work.
        return String.valueOf(((TextInputLayout) root.findViewById(id)).getError());
    }

    /** Presses the positive button of the confirmation dialog shown last. */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    static JSONObject giftDoc(String owner, String giftName) throws Exception {
        // Builds the smallest gift document the details screen reads: owner, type "gift", an empty
        // profile_img and one named gift.
        return new JSONObject().put("username", owner).put("name", owner).put("type", "gift").put("profile_img", "")
                .put("gifts", new JSONArray().put(new JSONObject().put("giftName", giftName)));
    }

    /** Stores DOC (as read by docs) again under its _id. */
    static void update(JSONObject doc) throws Exception {
        // The copy drops _id, which docs adds from the document id and which the stored body does
        // not hold.
        JSONObject copy = new JSONObject(doc.toString());
        copy.remove("_id");
        App42API.buildStorageService().updateDocumentByDocId(Configuration.dbName, Configuration.collectionName,
                doc.getString("_id"), copy, new App42CallBack() {
                    public void onSuccess(Object o) {
                    }

                    public void onException(Exception e) {
                        throw new AssertionError(e);
                    }
                });
    }

    static void delete(JSONObject doc) throws Exception {
        // Removes the document by the _id that docs attached; a failure fails the test.
        App42API.buildStorageService().deleteDocumentById(Configuration.dbName, Configuration.collectionName,
                doc.getString("_id"), new App42CallBack() {
                    public void onSuccess(Object o) {
                    }

                    public void onException(Exception e) {
                        throw new AssertionError(e);
                    }
                });
    }

    /** Pulls the list in the SwipeRefreshLayout ID down: the spinner shows and the list reloads. */
    static SwipeRefreshLayout pull(DashBoard dash, int id) {
        // The spinner is turned on first, then the private refresh listener is called directly as
        // a pull gesture would, so after reloading the caller can check whether it was turned off.
        SwipeRefreshLayout pull = dash.findViewById(id);
        pull.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        AppRun.idle();
        return pull;
    }

    /** USER's documents of TYPE in the store, oldest first, each with its docId as _id. */
    static List<JSONObject> docs(String user, String type) throws Exception {
        final List<JSONObject> out = new ArrayList<>();
        // Matches documents whose username and type both equal the given values.
        Query q = QueryBuilder.compoundOperator(QueryBuilder.build("username", user, QueryBuilder.Operator.EQUALS),
                QueryBuilder.Operator.AND, QueryBuilder.build("type", type, QueryBuilder.Operator.EQUALS));
        App42API.buildStorageService().findDocumentsByQuery(Configuration.dbName, Configuration.collectionName, q, new App42CallBack() {
            public void onSuccess(Object o) {
                for (Storage.JSONDocument d : ((Storage) o).getJsonDocList()) {
                    try {
                        // Each document's id is attached as _id, which update and delete read.
                        out.add(new JSONObject(d.getJsonDoc()).put("_id", d.getDocId()));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            // An exception reported by the service leaves the returned list empty, the same result
            // as no match.
            public void onException(Exception e) {
            }
        });
        return out;
    }
}
