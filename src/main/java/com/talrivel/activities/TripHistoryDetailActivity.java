/*
 * Shows one trip and the gift linked to it. onCreate binds the views, reads both document ids from
 * the launching intent, then starts two independent App42 storage lookups whose callbacks may
 * arrive in either order. Each result goes to setUI or setGiftUI, which parse the JSON on the UI
 * thread, swap a progress layout for its content layout and fill the text views. The gift document
 * also carries a username, which starts two more lookups: the user profile shown in a bottom
 * sheet, and the avatar images. The bottom sheet starts collapsed at a fixed peek height, expands
 * on tap, and back collapses it before leaving the screen.
 */
package com.talrivel.activities;

import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.utils.Configuration;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.shephertz.app42.paas.sdk.android.user.User;
import com.shephertz.app42.paas.sdk.android.user.UserService;
import com.squareup.picasso.Picasso;
import com.tramsun.libs.prefcompat.Pref;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to show trip history details
 */
public class TripHistoryDetailActivity extends AppCompatActivity {

    private LinearLayout dateLayoutProgress;
    private LinearLayout datesLayout;
    /**
     * These form three progress/content pairs: layoutProfileProgress with layoutProfile,
     * layoutProgress with dataLayout, and tripDetailsDataLoadlayout with tripDetailsLayout. A pair
     * is swapped only while its progress view is VISIBLE and its content view is GONE, so the
     * first response to reach a pair fills it and later ones leave it as it is.
     */
    private LinearLayout layoutProfileProgress;
    private LinearLayout layoutProfile;
    private LinearLayout layoutProgress;
    private LinearLayout dataLayout;
    private LinearLayout tripDetailsDataLoadlayout;
    private LinearLayout tripDetailsLayout;
    private TextView txtGiftUserName;
    private TextView txtTripCreated;
    private TextView txtDateCreated;
    private TextView txtApprovalDate;
    private TextView txtdeliveryDate;
    private TextView txtDealdate;
    private TextView txtBringFrom;
    private TextView txtGiftDetailAmount;
    private TextView txtGiftDetailName;
    private TextView txtGiftDetailDesc;
    private TextView txtGiftDetailUseName;
    private TextView txtTripHistoryFname;
    private TextView txtTripHistoryMob;
    private TextView txtTripHistoryEmail;
    private TextView txtTripHistoryDesc;
    private TextView txtTripHistoryFromPlace;
    private TextView txtTripHistoryFromDate;
    private TextView txtTripHistoryToDate;
    private TextView txtTripHistoryToPlace;
    private ImageView imgTripHistory;
    private ImageView imgGiftDetail;
    /**
     * Both this view and giftUserImg show the gift user's avatar, loaded by setDP.
     */
    private CircleImageView usergift_profile_image;
    private ImageView giftUserImg;
    private Toolbar giftUserCard;
    /**
     * Document ids taken from the intent extras; getTripData and getGiftData look each one up in
     * the same App42 database and collection.
     */
    private String tripID;
    private String giftID;
    /**
     * Written by setGiftUI from the gift document's "username" key; it is the key for the profile
     * and avatar lookups.
     */
    private String giftUsername = null;
    private String ownImg;

    //Attach the bottom sheet
    private BottomSheetBehavior<View> mBottomSheetBehavior;

    /**
     * The order matters: initViews creates mBottomSheetBehavior and binds the views before
     * registerEvents attaches listeners to them, and getExtras sets tripID and giftID before the
     * two fetches read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_history_details);
        initViews();
        getExtras();
        registerEvents();
        //Get the trip data from the App42 server
        getTripData();
        //Get the gift data from the App42 server
        getGiftData();
    }

    /**
     * Initialize the views
     */
    private void initViews() {

        giftUserCard = (Toolbar) findViewById(R.id.giftUserCard);
        txtGiftDetailAmount = (TextView) findViewById(R.id.txtGiftDetailAmount);
        txtGiftUserName = (TextView) findViewById(R.id.txtGiftUserName);
        txtGiftDetailUseName = (TextView) findViewById(R.id.txtGiftDetailUseName);
        txtTripHistoryDesc = (TextView) findViewById(R.id.txtTripHistoryDesc);
        imgTripHistory = (ImageView) findViewById(R.id.imgTripHistory);
        txtTripHistoryFromPlace = (TextView) findViewById(R.id.txtTripHistoryFromPlace);
        txtTripHistoryFromDate = (TextView) findViewById(R.id.txtTripHistoryFromDate);
        txtTripHistoryToPlace = (TextView) findViewById(R.id.txtTripHistoryToPlace);
        txtTripHistoryToDate = (TextView) findViewById(R.id.txtTriphistoryToDate);
        txtTripCreated = (TextView) findViewById(R.id.txtTripCreated);
        tripDetailsDataLoadlayout = (LinearLayout) findViewById(R.id.tripDetailsDataLoadlayout);
        tripDetailsLayout = (LinearLayout) findViewById(R.id.tripDetailsLayout);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        layoutProfileProgress = (LinearLayout) findViewById(R.id.layoutProfileProgress);
        layoutProfile = (LinearLayout) findViewById(R.id.layoutProfile);
        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        txtGiftDetailName = (TextView) findViewById(R.id.txtGiftDetailName);
        txtApprovalDate = (TextView) findViewById(R.id.txtApprovalDate);
        txtDateCreated = (TextView) findViewById(R.id.txtDateCreated);
        txtBringFrom = (TextView) findViewById(R.id.txtBringFrom);
        txtGiftDetailDesc = (TextView) findViewById(R.id.txtGiftDetailDesc);
        txtDealdate = (TextView) findViewById(R.id.txtDealdate);
        txtdeliveryDate = (TextView) findViewById(R.id.txtdeliveryDate);
        imgGiftDetail = (ImageView) findViewById(R.id.imgGiftDetail);
        usergift_profile_image = (CircleImageView) findViewById(R.id.usergift_profile_image);
        giftUserImg = (ImageView) findViewById(R.id.giftUserImg);
        txtTripHistoryFname = (TextView) findViewById(R.id.txtTripHistoryFname);
        txtTripHistoryMob = (TextView) findViewById(R.id.txtTripHistoryMob);
        txtTripHistoryEmail = (TextView) findViewById(R.id.txtTripHistoryEmail);

        //Bottom Sheet
        View bottomSheet = findViewById(R.id.giftUser_bottom_sheet);
        // BottomSheetBehavior.from needs a view whose layout params carry a BottomSheetBehavior,
        // as a child of a CoordinatorLayout set up for it; otherwise it throws.
        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The peek height is given in pixels; onStateChanged sets the same 170 again each time the
        // sheet collapses.
        mBottomSheetBehavior.setPeekHeight(170);
        // Starting collapsed shows only the peek strip, and it means the first back press leaves
        // the screen.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Register events
     */
    private void registerEvents() {
        //Show the bottom sheet
        txtGiftDetailUseName.setOnClickListener(new View.OnClickListener() {
            // Tapping either the gift user's name or the user card opens the full sheet with the
            // profile details.
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        //Show the bottom sheet
        giftUserCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        //Check bottom sheet state
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Sets the peek height again whenever the sheet settles collapsed, so it stays at
                // 170 pixels after a drag.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    mBottomSheetBehavior.setPeekHeight(170);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

    }

    /**
     * Get the extras
     */
    private void getExtras() {
        // getStringExtra gives null when the caller set no extra under this key.
        tripID = getIntent().getStringExtra("TRIP_ID");
        giftID = getIntent().getStringExtra("GIFT_ID");
        // The current user's picture URL as saved in preferences; a null value shows the blank
        // profile drawable.
        ownImg = Pref.getString("USER_CURRENT_DP");
        if (ownImg != null) {
            try {
                // centerCrop needs a target size, which resize gives, so the image is scaled and
                // cropped to 500 by 500 pixels. The load itself runs asynchronously, so the catch
                // covers only errors raised while the request is built, not a download that fails
                // later.
                Picasso.with(this).load(ownImg).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(imgTripHistory);
            } catch (Exception e) {
                Picasso.with(this).load(R.drawable.blank_profile).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(imgTripHistory);
            }
        } else {
            Picasso.with(this).load(R.drawable.blank_profile).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(imgTripHistory);
        }

    }


    @Override
    public void onBackPressed() {
        // Only two states are handled: collapsed leaves the screen, and expanded collapses the
        // sheet. A press while the sheet is dragging, settling or hidden does nothing.
        if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            super.onBackPressed();
        } else if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Get the trip data from the App42 server
     */
    private void getTripData() {
        // The callback does not touch views itself; setUI posts its own work to the UI thread.
        StorageService storageService = App42API.buildStorageService();
        storageService.findDocumentById(Configuration.dbName, Configuration.collectionName, tripID, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                Storage storage = (Storage) response;
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());

                ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();

                // Every returned document goes to setUI, but because of the visibility guard only
                // the first one fills the trip section.
                for (int i = 0; i < jsonDocList.size(); i++) {
                    System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                    System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                    System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                    System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                    setUI(jsonDocList.get(i).getJsonDoc(), jsonDocList.get(i).getCreatedAt());
                }
            }

            // On failure the error is only logged, so the trip section keeps showing its progress
            // layout.
            public void onException(Exception ex) {
                System.out.println("Exception Message" + ex.getMessage());
            }
        });
    }

    /**
     * Get the gift data from the App42 server
     */
    private void getGiftData() {
        StorageService storageService = App42API.buildStorageService();
        // Same database and collection as the trip lookup; only the document id differs.
        storageService.findDocumentById(Configuration.dbName, Configuration.collectionName, giftID, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                Storage storage = (Storage) response;
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());

                ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();

                // Each document goes to setGiftUI, which fills the gift section once but starts
                // the profile and avatar lookups for every document it parses.
                for (int i = 0; i < jsonDocList.size(); i++) {
                    System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                    System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                    System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                    System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                    setGiftUI(jsonDocList.get(i).getJsonDoc(), jsonDocList.get(i).getCreatedAt());
                }
            }

            // On failure the error is only logged; the gift section stays in its progress state
            // and no user lookup starts.
            public void onException(Exception ex) {
                System.out.println("Exception Message" + ex.getMessage());
            }
        });
    }

    /**
     * Set the user gift data
     */
    private void setGiftUserData(String userName) {
        // Fetches the App42 user record by username; on success its first name, mobile and email
        // fill the bottom sheet and the user card.
        UserService userService = App42API.buildUserService();
        userService.getUser(userName, new App42CallBack() {
            public void onSuccess(Object response) {
                final User user = (User) response;
                System.out.println("userName is :" + user.getUserName());
                System.out.println("emailId is :" + user.getEmail());
                System.out.println("First Name :" + user.getProfile().getFirstName());
                System.out.println("Last Name :" + user.getProfile().getLastName());
                System.out.println("D.O.B is:" + user.getProfile().getDateOfBirth());
                System.out.println("Sex is:" + user.getProfile().getSex());
                System.out.println("Mobile is:" + user.getProfile().getMobile());

                // View changes are posted to the UI thread. The guard means a repeat call for the
                // same or another user does not overwrite a profile that is already shown.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (layoutProfileProgress.getVisibility() == View.VISIBLE && layoutProfile.getVisibility() == View.GONE) {
                            layoutProfileProgress.setVisibility(View.GONE);
                            layoutProfile.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.FadeInDown)
                                    .duration(700)
                                    .playOn(layoutProfile);
                            // The first name appears twice: once on the collapsed card and once in
                            // the sheet's name field.
                            txtGiftUserName.setText(user.getProfile().getFirstName());
                            txtTripHistoryFname.setText(user.getProfile().getFirstName());
                            txtTripHistoryMob.setText(user.getProfile().getMobile());
                            txtTripHistoryEmail.setText(user.getEmail());
                        }
                    }
                });

            }

            // A failed lookup is only logged, so the profile progress layout stays visible.
            public void onException(Exception ex) {
                System.out.println("Exception Message" + ex.getMessage());
            }
        });
    }

    /**
     * Set the UI for the gift data
     */
    private void setGiftUI(final String res, final String cdate) {
        // All parsing runs inside the UI-thread runnable. A missing key, or an empty "gifts" array
        // (where getJSONObject(0) throws), raises JSONException before any view changes, so
        // nothing is shown.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject jObj = new JSONObject(res);
                    // Only the first element of "gifts" is read; the charges, dates, username and
                    // name come from the top level of the document.
                    JSONArray giftArray = jObj.getJSONArray("gifts");
                    String giftNAme = giftArray.getJSONObject(0).getString("giftName");
                    String finalCharges = jObj.getString("finalCharges");
                    String gDesc = giftArray.getJSONObject(0).getString("giftDesc");
                    String bringFrom = giftArray.getJSONObject(0).getString("giftBringFromLoc");
                    String giftImgUrl = giftArray.getJSONObject(0).getString("giftImgUrl");
                    String deliveryDate = jObj.getString("deliveryDate");
                    String approvalDate = jObj.getString("approvalDate");
                    // Kept in a field rather than a local so the username stays on the activity
                    // after parsing.
                    giftUsername = jObj.getString("username");
                    String fullName = jObj.getString("name");
                    String dealDate = jObj.getString("dealDate");

                    /*Show the data*/
                    if (layoutProgress.getVisibility() == View.VISIBLE && dataLayout.getVisibility() == View.GONE) {
                        layoutProgress.setVisibility(View.GONE);
                        dataLayout.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.FadeInDown)
                                .duration(700)
                                .playOn(dataLayout);
                        // The charge is shown with two decimals after the R.string.usd2 prefix:
                        // "12.5" becomes "12.50". String.format uses the default locale, so some
                        // locales show a comma as the decimal mark.
                        txtGiftDetailAmount.setText(getResources().getString(R.string.usd2) + String.format("%.2f", Float.parseFloat(finalCharges)));
                        txtGiftDetailUseName.setText(fullName);
                        txtGiftDetailName.setText(giftNAme);
                        txtGiftDetailDesc.setText(gDesc);
                        txtDateCreated.setText(parseDate(cdate));
                        txtDealdate.setText(dealDate);
                        txtdeliveryDate.setText(deliveryDate);
                        txtApprovalDate.setText(approvalDate);
                        txtBringFrom.setText(bringFrom);
                        if (giftImgUrl != null) {
                            try {
                                Picasso.with(TripHistoryDetailActivity.this).load(giftImgUrl).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(imgGiftDetail);
                            } catch (Exception e) {
                                Picasso.with(TripHistoryDetailActivity.this).load(R.drawable.blankgift).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(imgGiftDetail);
                            }
                        } else {
                            Picasso.with(TripHistoryDetailActivity.this).load(R.drawable.blankgift).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(imgGiftDetail);
                        }
                    }
                    // This sits outside the visibility guard, so every parsed gift document starts
                    // both lookups again, even after the gift section is filled. The avatar images
                    // reload each time, while the profile guard keeps the first result.
                    if (giftUsername != null) {
                        setGiftUserData(giftUsername);
                        setDP(giftUsername);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Set the UI
     */
    private void setUI(final String res, final String cdate) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject jObj = new JSONObject(res);
                    // Only the first element of "trips" is used. The from and to dates are shown
                    // as stored, and only the document's creation time goes through parseDate.
                    JSONArray tripArray = jObj.getJSONArray("trips");
                    String from = tripArray.getJSONObject(0).getString("fromPlace");
                    String tDesc = tripArray.getJSONObject(0).getString("desc");
                    String to = tripArray.getJSONObject(0).getString("toPlace");
                    String fromDate = tripArray.getJSONObject(0).getString("fromDate");
                    String toDate = tripArray.getJSONObject(0).getString("toDate");

                    /*Show the data*/
                    if (tripDetailsDataLoadlayout.getVisibility() == View.VISIBLE && tripDetailsLayout.getVisibility() == View.GONE) {
                        tripDetailsDataLoadlayout.setVisibility(View.GONE);
                        tripDetailsLayout.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.FadeInDown)
                                .duration(700)
                                .playOn(tripDetailsLayout);
                        txtTripHistoryFromDate.setText(fromDate);
                        txtTripHistoryToPlace.setText(to);
                        txtTripHistoryFromPlace.setText(from);
                        txtTripHistoryToDate.setText(toDate);
                        txtTripHistoryDesc.setText(tDesc);
                        // cdate is the App42 creation timestamp of the document, not a field
                        // inside the trip JSON.
                        txtTripCreated.setText(parseDate(cdate));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Parse date
     */
    private String parseDate(String createdDate) {
        // The quoted 'Z' is matched as a plain letter, not as a zone, so the timestamp is read in
        // the device's default time zone. For example, "2016-05-04T13:45:10.123Z" becomes
        // "05-04-16"; a timestamp in another form is shown as it came.
        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        Date date = null;
        try {
            // parse reads from the start of the string and ignores text left after a full match,
            // so "2016-05-04T13:45:10.123Zabc" still gives the same date.
            date = form.parse(createdDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return createdDate;
        }

        SimpleDateFormat postFormater = new SimpleDateFormat("MM-dd-yy");

        return postFormater.format(date);
    }

    /**
     * Loads the user's current App42 avatar into both avatar views; if the lookup fails, both show
     * the blank profile drawable.
     */
    private void setDP(String username) {
        AvatarService avatarService = App42API.buildAvatarService();
        avatarService.getCurrentAvatar(username, new App42CallBack() {
            @Override
            public void onSuccess(Object o) {
                final Avatar avatar = (Avatar) o;
                System.out.println("avatarName is :" + avatar.getName());
                System.out.println("url is :" + avatar.getURL());
                System.out.println("tinyUrl is :" + avatar.getTinyURL());
                System.out.println("createdOn is :" + avatar.getCreatedOn());
                System.out.println("Description is :" + avatar.getDescription());
                System.out.println("Is Current :" + avatar.isCurrent());
                System.out.println("UserName is :" + avatar.getUserName());

                runOnUiThread(new Runnable() {
                    public void run() {
                        try {

                            // Both views get the same avatar URL, with the blank profile drawable
                            // as the placeholder while each loads.
                            Picasso.with(TripHistoryDetailActivity.this).load(avatar.getURL()).placeholder(R.drawable.blank_profile).centerCrop().resize(500, 500).into(usergift_profile_image);
                            Picasso.with(TripHistoryDetailActivity.this).load(avatar.getURL()).placeholder(R.drawable.blank_profile).centerCrop().resize(500, 500).into(giftUserImg);

                        } catch (Exception e) {
                            // This fallback resets only usergift_profile_image; giftUserImg keeps
                            // whatever it had before.
                            Picasso.with(TripHistoryDetailActivity.this).load(R.drawable.blank_profile).placeholder(R.drawable.blank_profile).centerCrop().resize(500, 500).into(usergift_profile_image);
                        }
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                System.out.println("Image Exception Message" + e.getMessage());
                // The failure callback posts to the UI thread before touching views, just as the
                // success path does.
                runOnUiThread(new Runnable() {
                    public void run() {

                        Picasso.with(TripHistoryDetailActivity.this).load(R.drawable.blank_profile).placeholder(R.drawable.blank_profile).centerCrop().resize(500, 500).into(usergift_profile_image);
                        Picasso.with(TripHistoryDetailActivity.this).load(R.drawable.blank_profile).placeholder(R.drawable.blank_profile).centerCrop().resize(500, 500).into(giftUserImg);
                    }
                });
            }
        });

    }
}
