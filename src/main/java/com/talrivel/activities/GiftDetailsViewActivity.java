/*
 * Shows one gift's details from its App42 storage document. The gift id and a preview image URL
 * come from the launching intent; the views are bound and click handlers installed, and then the
 * document is fetched by id. The fetch callback passes each returned JSON string to setUI. On the
 * UI thread, setUI fills labels and the gift image from the first entry of the "gifts" array. Only
 * when the request is confirmed does it record the traveler's trip id and username and start an
 * avatar lookup through setDP. The click handlers read giftImgUrl, travelerTripID and
 * giftDeliverByUserName, which stay null until that fetch has filled them, so an early tap
 * forwards nulls.
 */
package com.talrivel.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.MainApplication;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftDetailsViewActivity extends AppCompatActivity {
    private ImageView imgGiftDetailImg;
    private TextView lblGiftname, lblDeliverBy, lblBringFrom, txtGiftType,
            lblGiftDesc, lblDeliveryStatusInGiftDetails, lblDeliveryStatusDeliveryBy,
            lblprice;
    /**
     * giftImgUrl, travelerTripID and giftDeliverByUserName are written by setUI after the network
     * fetch and read later by the click handlers; loadedImg is the caller's preview URL, read once
     * in initViews.
     */
    private String giftID, travelerTripID, loadedImg, giftDeliverByUserName, giftImgUrl;
    private MainApplication main;
    private CircleImageView deleiveryBoyprofile_image;
    private CardView deliveryBoy;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_detailsview);
        // Order matters: the extras must be read before initViews loads loadedImg and before
        // getDetailsData uses giftID, and the views must exist before listener attaches handlers
        // to them.
        getExtras();
        initViews();
        listener();
        getDetailsData();
    }

    /**
     * The callback itself touches no views; setUI moves the UI work onto the main thread.
     */
    private void getDetailsData() {
        StorageService storageService = App42API.buildStorageService();
        storageService.findDocumentById(Configuration.dbName, Configuration.collectionName, giftID,
                new App42CallBack() {
                    public void onSuccess(Object response) {
                        Storage storage = (Storage) response;
                        System.out.println("dbName is " + storage.getDbName());
                        System.out.println("collection Name is " + storage.getCollectionName());
                        ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                        // If several documents come back, each setUI call overwrites the same
                        // views, so the last one wins; an empty list leaves the screen showing
                        // only the preview image from initViews.
                        for (int i = 0; i < jsonDocList.size(); i++) {
                            System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                            System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                            System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                            System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                            setUI(jsonDocList.get(i).getJsonDoc());
                        }
                    }

                    public void onException(Exception ex) {
                        System.out.println("Exception Message" + ex.getMessage());
                    }
                });
    }

    private void setUI(final String jsonDoc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject1;
                try {
                    jsonObject1 = new JSONObject(jsonDoc);
                    // getInt and getJSONArray throw JSONException when a key is missing, which
                    // jumps to the catch below and skips every later view update, delivery status
                    // included.
                    int isRequestConfirmed = jsonObject1.getInt("isRequestConfirmed");
                    JSONArray jsonArray = jsonObject1.getJSONArray("gifts");
                    // Only element 0 of "gifts" is shown; an empty array throws here and nothing
                    // is filled in.
                    String giftname = jsonArray.getJSONObject(0).getString("giftName");
                    String giftDesc = jsonArray.getJSONObject(0).getString("giftDesc");
                    String giftPrice = jsonArray.getJSONObject(0).getString("giftPrice");
                    String giftType = jsonArray.getJSONObject(0).getString("giftType");
                    giftImgUrl = jsonArray.getJSONObject(0).getString("giftImgUrl");
                    int successfullyDelivered = jsonObject1.getInt("successfullyDelivered");
                    lblGiftname.setText(giftname);
                    lblGiftDesc.setText(giftDesc);
                    // The price text is the localized prefix string followed by the raw stored
                    // price, so a stored "25" is shown as that prefix plus "25".
                    lblprice.setText(getResources().getString(R.string.usd) + giftPrice);
                    txtGiftType.setText(getResources().getString(R.string.giftType_dash) + giftType);
                    // Picasso rejects an empty path by throwing. The catch then loads the bundled
                    // blankgift drawable, but only when the URL really is empty; any other
                    // exception leaves the image as it was.
                    try {
                        Picasso.with(GiftDetailsViewActivity.this).load(giftImgUrl)
                                .placeholder(R.drawable.blankgift).centerCrop()
                                .resize(500, 500).into(imgGiftDetailImg);
                    } catch (Exception e) {
                        if (giftImgUrl.equals("")) {
                            Picasso.with(GiftDetailsViewActivity.this).load(R.drawable.blankgift)
                                    .placeholder(R.drawable.blankgift).centerCrop().resize(500, 500)
                                    .into(imgGiftDetailImg);
                        }
                    }


                    // successfullyDelivered maps 0 to pending and 1 to delivered with a green
                    // background; any other value, such as 2, falls to the no-status text.
                    if (successfullyDelivered == 0) {
                        lblDeliveryStatusInGiftDetails.setText(getResources().getString(R.string.delivery_status_Pending));
                    } else if (successfullyDelivered == 1) {
                        lblDeliveryStatusInGiftDetails.setBackgroundColor(Color.parseColor("#4CAF50"));
                        lblDeliveryStatusInGiftDetails.setText(getResources().getString(R.string.delivery_status_Delivered));
                    } else {
                        lblDeliveryStatusInGiftDetails.setText(getResources().getString(R.string.delivery_status_No_status));
                    }
                    // The delivery fields are read only for a confirmed request (value 1).
                    // Otherwise the deliverer card is made unclickable. Because listener already
                    // ran and setOnClickListener marks a view clickable, this later
                    // setClickable(false) is the one that holds.
                    if (isRequestConfirmed == 1) {
                        giftDeliverByUserName = jsonArray.getJSONObject(0).getString("giftDeliverByUserName");
                        String giftLoc = jsonArray.getJSONObject(0).getString("giftBringFromLoc");
                        travelerTripID = jsonArray.getJSONObject(0).getString("travelerTripID");
                        lblBringFrom.setText(giftLoc);
                        lblDeliverBy.setText(giftDeliverByUserName);
                        // setDP starts a second asynchronous lookup; until it returns, the profile
                        // image keeps whatever the layout gave it.
                        setDP(giftDeliverByUserName);
                    } else {
                        deliveryBoy.setClickable(false);
                        lblDeliveryStatusDeliveryBy.setText(getResources().getString(R.string.gift_not_confirmed));
                        Picasso.with(GiftDetailsViewActivity.this).load(R.drawable.user)
                                .placeholder(R.drawable.blank_profile).centerCrop()
                                .resize(500, 500).into(deleiveryBoyprofile_image);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * A null username skips the lookup entirely. A failed lookup only logs, so the image is not
     * replaced.
     */
    private void setDP(String userName) {
        if (userName != null) {
            final AvatarService avatarService = App42API.buildAvatarService();
            avatarService.getCurrentAvatar(userName, new App42CallBack() {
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
                        @Override
                        public void run() {
                            // If Picasso throws on the avatar URL, the catch shows the bundled
                            // user drawable instead.
                            try {
                                Picasso.with(GiftDetailsViewActivity.this).load(avatar.getURL())
                                        .placeholder(R.drawable.blank_profile).centerCrop().resize(500, 500)
                                        .into(deleiveryBoyprofile_image);
                            } catch (Exception e) {
                                Picasso.with(GiftDetailsViewActivity.this).load(R.drawable.user)
                                        .placeholder(R.drawable.blank_profile).centerCrop()
                                        .resize(500, 500).into(deleiveryBoyprofile_image);
                            }
                        }
                    });
                }

                @Override
                public void onException(Exception e) {
                    System.out.println("Image Exception Message" + e.getMessage());
                }
            });
        }

    }

    /**
     * The caller's preview URL is loaded here so that an image appears before the document
     * arrives; setUI later loads the stored URL into the same view. Exceptions from this early
     * load are ignored.
     */
    private void initViews() {
        lblGiftname = (TextView) findViewById(R.id.detailgiftname);
        lblDeliveryStatusDeliveryBy = (TextView) findViewById(R.id.lblDeliveryStatusDeliveryBy);
        lblGiftDesc = (TextView) findViewById(R.id.lblGiftDesc);
        lblDeliveryStatusInGiftDetails = (TextView) findViewById(R.id.lblDeliveryStatusInGiftDetails);
        txtGiftType = (TextView) findViewById(R.id.txtGiftType);
        lblDeliverBy = (TextView) findViewById(R.id.lblDeliverBy);
        lblBringFrom = (TextView) findViewById(R.id.lblBringFrom);
        lblprice = (TextView) findViewById(R.id.lblprice);
        imgGiftDetailImg = (ImageView) findViewById(R.id.imgGiftDetailImg);
        deleiveryBoyprofile_image = (CircleImageView) findViewById(R.id.deleiveryBoyprofile_image);
        Typeface.createFromAsset(getAssets(), "fonts/quicksand.otf");
        deliveryBoy = (CardView) findViewById(R.id.deliveryBoy);
        try {
            Picasso.with(this).load(loadedImg).placeholder(R.drawable.blank_profile).into(imgGiftDetailImg);
        } catch (Exception e) {

        }
    }

    /**
     * Both extras may be null if the caller omits them. giftID is passed straight to the storage
     * lookup, and loadedImg goes to Picasso inside a try block.
     */
    private void getExtras() {
        giftID = getIntent().getStringExtra("GIFT_ID");
        loadedImg = getIntent().getStringExtra("LOADED_IMG");
    }

    /**
     * The full-size image URL is handed over through the MainApplication singleton via setGiftpic1
     * rather than as an extra. Only the IMG_TYPE marker travels in the intent.
     */
    private void listener() {
        imgGiftDetailImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                main = MainApplication.getInstance();
                // From Lollipop on, the tapped image is shared with the next screen under the
                // transition name "fullImg", so the target layout must use the same name; older
                // versions start the screen without the animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final Intent intent = new Intent(GiftDetailsViewActivity.this, FullImageViewActivity.class);
                    main.setGiftpic1(giftImgUrl);
                    intent.putExtra("IMG_TYPE", "serverImg");
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(GiftDetailsViewActivity.this,
                                    imgGiftDetailImg, "fullImg");
                    startActivity(intent, options.toBundle());
                } else {
                    final Intent intent = new Intent(GiftDetailsViewActivity.this, FullImageViewActivity.class);
                    main.setGiftpic1(giftImgUrl);
                    intent.putExtra("IMG_TYPE", "serverImg");
                    startActivity(intent);
                }
            }
        });

        // The deliverer card passes the trip id, the gift id and the deliverer's username. The
        // username travels under the DELIVERY_BOY_PIC key, and the profile image is animated under
        // the transition name "profile" on Lollipop and later.
        deliveryBoy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final Intent intent = new Intent(GiftDetailsViewActivity.this, DeliveryByTravelerActivity.class);
                    intent.putExtra("TRIP_ID", travelerTripID);
                    intent.putExtra("GIFT_ID", giftID);
                    intent.putExtra("DELIVERY_BOY_PIC", giftDeliverByUserName);
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(GiftDetailsViewActivity.this,
                                    deleiveryBoyprofile_image, "profile");
                    startActivity(intent, options.toBundle());
                } else {
                    final Intent intent = new Intent(GiftDetailsViewActivity.this, DeliveryByTravelerActivity.class);
                    intent.putExtra("TRIP_ID", travelerTripID);
                    intent.putExtra("GIFT_ID", giftID);
                    intent.putExtra("DELIVERY_BOY_PIC", giftDeliverByUserName);
                    startActivity(intent);
                }
            }
        });

    }
}
