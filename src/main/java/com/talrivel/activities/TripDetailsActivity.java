/*
 * Shows one trip's details by fetching the trip document from App42 storage by the id passed in
 * the Intent, then chaining a second fetch for the linked gift document and two avatar lookups for
 * profile pictures. onCreate fixes the order: views are bound first, then Intent extras are read,
 * because setDP and setupData need tripUserName and tripID. Each network callback hands its result
 * to runOnUiThread before touching views. parseJSON fills the shared fields isRequestConfirmed and
 * deliveryGiftID, which setGiftData then reads; parseGiftJSON sets giftUsername, which the card's
 * click listener forwards to the next screen.
 */
package com.talrivel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.utils.Configuration;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.squareup.picasso.Picasso;
import com.tramsun.libs.prefcompat.Pref;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TripDetailsActivity extends AppCompatActivity {
    /**
     * Only deliveryGiftID has an initializer (""); tripID and tripUserName stay null until
     * getExtras runs, and giftUsername until parseGiftJSON runs.
     */
    private String tripID, giftUsername,tripUserName, deliveryGiftID = "";
    private TextView lblDeliveryStatusDeliveryBy, lblUserGiftTitle;
    private TextView  lblGiftUser, lblDesc, lblFromDate, lblTripToDate, lbltripFromLoc, lblTripToLoc, lbltripTitle;
    private ImageView imgGiftUserPic,travellerList_profile_image;
    private String profile_img;
    private CardView giftUserCard;
    /**
     * Read from the trip JSON; a value of 0 together with an empty deliveryGiftID is the one case
     * treated as having no gift request.
     */
    private int isRequestConfirmed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details);
        // Must run before the fetches below, since their callbacks write into these views.
        initViews();
        // Runs before setDP and setupData because both use the values it reads.
        getExtras();
        setDP();
        setupData();
        registerEvents();
    }

    /**
     * The click handler sends the current deliveryGiftID, tripID and giftUsername; if the card is
     * tapped before the gift document arrives, those are "" and null.
     */
    private void registerEvents() {
        giftUserCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shared-element transitions exist from API 21, so older devices start the same
                // Intent without the animated profile image.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    Intent i = new Intent(TripDetailsActivity.this, DeliverOfGiftUserActivity.class);
                    i.putExtra("GIFT_ID", deliveryGiftID);
                    i.putExtra("TRIP_ID", tripID);
                    i.putExtra("PROFILE_IMG_USER", giftUsername);

                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(TripDetailsActivity.this, imgGiftUserPic, "profile");
                    startActivity(i, options.toBundle());
                } else {
                    Intent i = new Intent(TripDetailsActivity.this, DeliverOfGiftUserActivity.class);
                    i.putExtra("GIFT_ID", deliveryGiftID);
                    i.putExtra("TRIP_ID", tripID);
                    i.putExtra("PROFILE_IMG_USER", giftUsername);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Called from parseJSON after the trip fields are set. Both conditions must hold to show the
     * no-request text and disable the card; for example isRequestConfirmed = 1 with deliveryGiftID
     * = "" still calls getGiftData("").
     */
    private void setGiftData() {
        if(isRequestConfirmed == 0 && deliveryGiftID.equals("")){
            lblDeliveryStatusDeliveryBy.setText(getResources().getString(R.string.no_gift_request));
            giftUserCard.setEnabled(false);
        }
        else
        getGiftData(deliveryGiftID);
    }


    /**
     * Looks the gift up in the same database and collection as trips, using the gift id as a
     * document id.
     */
    private void getGiftData(String gID) {
        StorageService storageService = App42API.buildStorageService();
        storageService.findDocumentById(Configuration.dbName,
                Configuration.collectionName, gID,new App42CallBack() {

                    @Override
                    public void onSuccess(Object response) {
                        Storage storage = (Storage) response;
                        System.out.println("dbName is " + storage.getDbName());
                        System.out.println("collection Name is "
                                + storage.getCollectionName());
                        ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                        for (int i = 0; i < jsonDocList.size(); i++) {
                            System.out.println("objectId is "
                                    + jsonDocList.get(i).getDocId());
                            System.out.println("CreatedAt is "
                                    + jsonDocList.get(i).getCreatedAt());
                            System.out.println("UpdatedAtis "
                                    + jsonDocList.get(i).getUpdatedAt());
                            System.out.println("Jsondoc is "
                                    + jsonDocList.get(i).getJsonDoc());
                            // Each returned document is parsed; the view updates happen inside
                            // parseGiftJSON on the UI thread.
                            parseGiftJSON(jsonDocList.get(i).getJsonDoc());

                        }

                    }
        @Override
        public void onException(Exception ex) {
        System.out.println("Exception Message"+ex.getMessage());

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }
        });
                    }
                });
    }

    /**
     * Runs on the UI thread because it writes to views; the fetch callback that calls it may not
     * be on that thread.
     */
    private void parseGiftJSON(final String jsonDoc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsnobject = new JSONObject(jsonDoc);
                    String profile_img = jsnobject.getString("profile_img");
                    // Stored in the field, not a local, because the card's click listener and
                    // setGiftUserDP both use it.
                    giftUsername = jsnobject.getString("username");
                    String name = jsnobject.getString("name");

                    // Only the first entry of "gifts" is read; a missing key or empty array throws
                    // JSONException, so no label, clickability or avatar update happens.
                    String giftName = jsnobject.getJSONArray("gifts")
                            .getJSONObject(0).getString("giftName");
                    lblGiftUser.setText(giftUsername);
                    lblUserGiftTitle.setText(giftName);
                    // Makes the card clickable once gift data has arrived.
                    giftUserCard.setClickable(true);
                    setGiftUserDP(giftUsername);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The progress dialog is dismissed on both success and failure paths, so it never stays up
     * after the request ends.
     */
    private void setupData() {
        final ProgressDialog pd1 = ProgressDialog.show(this, "", getResources().getString(R.string.please_wait2));
        StorageService storageService =
                App42API.buildStorageService();
        storageService.findDocumentById(Configuration.dbName,
                Configuration.collectionName, tripID,
                new App42CallBack() {

                    @Override
                    public void onSuccess(Object response) {
                        pd1.dismiss();
                        Storage storage = (Storage) response;
                        System.out.println("dbName is " + storage.getDbName());
                        System.out.println("collection Name is "
                                + storage.getCollectionName());
                        ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                        for (int i = 0; i < jsonDocList.size(); i++) {
                            System.out.println("objectId is "
                                    + jsonDocList.get(i).getDocId());
                            System.out.println("CreatedAt is "
                                    + jsonDocList.get(i).getCreatedAt());
                            System.out.println("UpdatedAtis "
                                    + jsonDocList.get(i).getUpdatedAt());
                            System.out.println("Jsondoc is "
                                    + jsonDocList.get(i).getJsonDoc());
                            // The document id is passed along with the JSON, though parseJSON
                            // reads its fields only from the JSON.
                            parseJSON(jsonDocList.get(i).getJsonDoc(), jsonDocList.get(i).getDocId());

                        }

                    }

                    @Override
                    public void onException(Exception ex) {
                        System.out.println("Exception Message"+ex.getMessage());

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // On failure the trip labels keep whatever the layout set, and
                                // setGiftData is never reached.
                                pd1.dismiss();
                            }
                        });
                    }
                });
    }

    /**
     * All trip values come from the first element of "trips"; if it is missing or any requested
     * key is absent, JSONException skips every update below, including setGiftData.
     */
    private void parseJSON(final String jsonDoc, final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsnobject = new JSONObject(jsonDoc);
                    Log.d("Trip JSON",jsnobject.toString());
                    String username = jsnobject.getString("username");
                    String name = jsnobject.getString("name");
                    String type = jsnobject.getString("type");
                    // getInt throws if the value is not numeric, which also takes the catch path.
                    isRequestConfirmed = jsnobject.getInt("isRequestConfirmed");

                    String desc = jsnobject.getJSONArray("trips")
                            .getJSONObject(0).getString("desc");
                    String fromDate = jsnobject.getJSONArray("trips")
                            .getJSONObject(0).getString("fromDate");
                    String fromPlace = jsnobject.getJSONArray("trips")
                            .getJSONObject(0).getString("fromPlace");
                    String toPlace = jsnobject.getJSONArray("trips")
                            .getJSONObject(0).getString("toPlace");
                    String toDate = jsnobject.getJSONArray("trips")
                            .getJSONObject(0).getString("toDate");
                    // Written to the field before setGiftData runs at the end of this block, which
                    // depends on it.
                    deliveryGiftID = jsnobject.getJSONArray("trips")
                            .getJSONObject(0).getString("deliveryGiftID");

                    lblDesc.setText(desc);
                    lblFromDate.setText(fromDate);
                    lblTripToDate.setText(toDate);
                    lbltripFromLoc.setText(fromPlace);
                    lblTripToLoc.setText(toPlace);
                    setGiftData();

                } catch (JSONException e) {
                }
            }
        });
    }

    private void initViews() {
        lblDeliveryStatusDeliveryBy = (TextView) findViewById(R.id.lblDeliveryStatusDeliveryBy);
        lbltripFromLoc = (TextView) findViewById(R.id.lbltripFromLoc);
        lblTripToLoc = (TextView) findViewById(R.id.lblTripToLoc);
        lblFromDate = (TextView) findViewById(R.id.lblFromDate);
        lblTripToDate = (TextView) findViewById(R.id.lblTripToDate);
        lblGiftUser = (TextView) findViewById(R.id.lblGiftUser);
        lblUserGiftTitle = (TextView) findViewById(R.id.lblUserGiftTitle);
        lblDesc = (TextView) findViewById(R.id.lblDesc);
        travellerList_profile_image = (ImageView) findViewById(R.id.travellerList_profile_image);
        imgGiftUserPic = (ImageView) findViewById(R.id.imgGiftUserPic);
        giftUserCard = (CardView) findViewById(R.id.giftUserCard);

        // The custom font from assets is applied only to the title label.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/adequates.ttf");
        lbltripTitle = (TextView) findViewById(R.id.lbltripTitle);
        lbltripTitle.setTypeface(tf);


    }

    /**
     * Loads the gift user's current avatar into imgGiftUserPic; reached only from parseGiftJSON
     * after giftUsername is known.
     */
    private void setGiftUserDP(final String giftUser) {
        AvatarService avatarService = App42API.buildAvatarService();
        avatarService.getCurrentAvatar(giftUser, new App42CallBack() {

            @Override
            public void onSuccess(Object response) {
                final Avatar avatar = (Avatar) response;
                System.out.println("avatarName is :" + avatar.getName());
                System.out.println("url is :" + avatar.getURL());
                System.out.println("tinyUrl is :" + avatar.getTinyURL());
                System.out.println("createdOn is :" + avatar.getCreatedOn());
                System.out.println("Description is :" + avatar.getDescription());
                System.out.println("Is Current :" + avatar.isCurrent());
                System.out.println("UserName is :" + avatar.getUserName());

                // Picasso's into() must be called on the main thread, hence the hop from the
                // callback.
                TripDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // centerCrop needs a target size, supplied by resize(500, 500);
                            // blank_profile shows until the image loads.
                            Picasso.with(TripDetailsActivity.this).load(avatar.getURL()).placeholder(R.drawable.blank_profile).centerCrop().resize(500, 500).into(imgGiftUserPic);
                        } catch (Exception e) {
                        }
                    }
                });
            }

    @Override
    public void onException(Exception ex) {
        System.out.println("Image Exception Message" + ex.getMessage());
    }
});
        
    }

    /**
     * Same avatar lookup as setGiftUserDP but for the trip owner, drawn into
     * travellerList_profile_image.
     */
    private void setDP() {
        AvatarService avatarService = App42API.buildAvatarService();
        avatarService.getCurrentAvatar(tripUserName, new App42CallBack() {

            @Override
            public void onSuccess(Object response) {
                final Avatar avatar = (Avatar) response;
                System.out.println("avatarName is :" + avatar.getName());
                System.out.println("url is :" + avatar.getURL());
                System.out.println("tinyUrl is :" + avatar.getTinyURL());
                System.out.println("createdOn is :" + avatar.getCreatedOn());
                System.out.println("Description is :" + avatar.getDescription());
                System.out.println("Is Current :" + avatar.isCurrent());
                System.out.println("UserName is :" + avatar.getUserName());
                // Saves the trip owner's avatar URL under the USER_CURRENT_DP preference each time
                // this lookup succeeds, before the image is drawn.
                Pref.putString("USER_CURRENT_DP", avatar.getURL());

                TripDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Picasso.with(TripDetailsActivity.this).load(avatar.getURL()).placeholder(R.drawable.blank_profile).centerCrop().resize(500, 500).into(travellerList_profile_image);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onException(Exception ex) {
                System.out.println("Image Exception Message" + ex.getMessage());
            }
        });

    }

    private void getExtras() {
        // getStringExtra returns null when the caller did not supply the key.
        tripID = getIntent().getStringExtra("TRIP_ID");
        tripUserName = getIntent().getStringExtra("TRIP_USER_NAME");
    }

}
