/*
 * Shows one gift request loaded from App42 storage by the GIFT_ID extra, and lets the delivering
 * user send an approval made of one cropped photo and a description. onCreate reads the extras,
 * binds the views, loads an avatar, fetches the gift document and starts the map, whose callback
 * records the current location in tripLat and tripLng. A confirm click runs a chain of callbacks:
 * createAlbum, then doFileUpload and upLoadPhotos. When the upload succeeds, updateNewData
 * re-reads the document, rebuilds it with parseGiftDoc and writes it back, and then pushes a
 * notification to the gift's owner. Fields carry the state between these steps: selectedImg and
 * compressedImg are set by onActivityResult, albumName and someDesc by the click, imgUrlFromServer
 * by the upload, and giftUserName by setUI.
 */
package com.talrivel.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.R;
import com.talrivel.fragments.GiftMoreDetailsDialogFragment;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.GPSTracker;
import com.talrivel.utils.ImageCompression;
import com.talrivel.utils.MainApplication;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.gallery.Album;
import com.shephertz.app42.paas.sdk.android.gallery.AlbumService;
import com.shephertz.app42.paas.sdk.android.gallery.PhotoService;
import com.shephertz.app42.paas.sdk.android.push.PushNotification;
import com.shephertz.app42.paas.sdk.android.push.PushNotificationService;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.tramsun.libs.prefcompat.Pref;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that the getMapAsync call in initMap delivers the map to
 * onMapReady.
 */
public class DeliverOfGiftUserActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Preview of the cropped, compressed photo. Clicking it opens FullImageViewActivity on the
     * first picked URI.
     */
    private ImageView imageView1;
    /**
     * Path returned by ImageCompression for the cropped file. This path, not selectedImg, is the
     * file that upLoadPhotos sends.
     */
    private String compressedImg;

    /**
     * Request code for ImagePickerActivity. It keeps the picker result apart from
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE in onActivityResult.
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 1;

    /**
     * giftDP shows the gift picture. transparent is an overlay whose touch listener stops the
     * scroll view from taking gestures.
     */
    private ImageView imageView2, imageView3, giftDP, transparent;

    /**
     * Drives the press effect on fabChooseImg: its end value is 1 while pressed and 0 on release.
     */
    private Spring spring;


    /**
     * Receives the document's "name" field in setUI.
     */
    TextView giftOfName;

    private TextView lblGift, lblGiftLocation, lblDeliveryStatus, txtPickImg;
    private Toolbar toolbar;
    private Button btnConfirmGiftApproval;
    private CircleImageView fabChooseImg;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * URIs returned by the image picker. Only index 0 is ever read.
     */
    private ArrayList<Uri> image_uris;
    /**
     * Stays an empty string until a crop succeeds. The confirm click refuses to proceed while it
     * is empty.
     */
    private String selectedImg = "";

    /**
     * Avatar of the user named by the PROFILE_IMG_USER extra, filled in by setDP.
     */
    CircleImageView deleiveryBoyprofile_image;
    /**
     * giftProfileImg is the user name passed to getCurrentAvatar. tripID becomes the first part of
     * the album name. userName comes from the "USER_NAME" preference and is used as the album
     * owner, in the push text and as giftDeliverByUserName.
     */
    private String giftProfileImg, tripID, userName;
    private MainApplication main;
    EditText edtSomeDesc;
    private LinearLayout lnImgLayout;
    private String gift_id;
    NestedScrollView scroll;
    private ProgressDialog pd;

    private CardView giftUserCard, giftDetails, giftDetailsCard;
    /**
     * imgUrlFromServer is the URL of the last photo the upload response lists, and it is saved as
     * giftApprovalImg1. someDesc holds the untrimmed description captured at confirm time.
     * giftUserName is the document's "username" and receives the push.
     */
    private String imgUrlFromServer, someDesc, giftUserName;
    String name, profileImg;
    /**
     * loadingLayout is shown until the document arrives, and setUI then replaces it with
     * postApprovalLayout.
     */
    private LinearLayout loadingLayout, postApprovalLayout;
    /**
     * Created in onCreate before initMap, because onMapReady reads it.
     */
    private GPSTracker gps;

    ArrayList<String> uploadedImgs = new ArrayList<>();

    /**
     * Reused for every push. Each send overwrites the same four keys.
     */
    HashMap<String, String> message = new HashMap<String, String>();
    private PushNotificationService pushNotificationService;
    /**
     * Source of the push message's "id" value.
     */
    Random random = new Random(88888);
    private TextInputLayout edtDescInputLayout;
    private GoogleMap mMap;
    /**
     * Stay 0.0 unless onMapReady obtained a location. They are written into the document as
     * strings, so an unset location is stored as "0.0".
     */
    double tripLat, tripLng;
    /**
     * Set on the confirm click to tripID + gift_id, and read later by doFileUpload.
     */
    private String albumName;

    /**
     * The call order matters. getExtras must run before setDP and setupData, which read
     * giftProfileImg and gift_id. initViews must run before registerEvents, which attaches
     * listeners to the bound views, and before any setUI post touches them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giftuser_at_tripsidet);

        gps = new GPSTracker(this);
        getExtras();
        initViews();
        setDP();
        setupData(gift_id);
        initMap();
        registerEvents();


    }

    /**
     * getMapAsync returns at once; the map reaches onMapReady later.
     */
    private void initMap() {

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Skipped when the PROFILE_IMG_USER extra is absent. On failure nothing changes, so the
     * layout's default image stays.
     */
    private void setDP() {
        if (giftProfileImg != null) {
            AvatarService avatarService = App42API.buildAvatarService();
            avatarService.getCurrentAvatar(giftProfileImg, new App42CallBack() {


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
                    // Picasso's into() works on a view, so the load is posted to the UI thread. It
                    // is cropped to 500 by 500, and any exception it throws is swallowed.
                    DeliverOfGiftUserActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Picasso.with(DeliverOfGiftUserActivity.this).load(avatar.getURL()).placeholder(R.drawable.blank_profile).centerCrop().resize(500, 500).into(deleiveryBoyprofile_image);

                            } catch (Exception e) {

                            }

                        }
                    });

                }

                @Override
                public void onException(Exception ex) {
                    DeliverOfGiftUserActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {


                        }
                    });

                }
            });
        }
    }

    /**
     * Expects a body like {"app42Fault":{"details":"x"}} and returns "x". If the text is not JSON
     * or either key is missing, the JSONException is caught and null is returned.
     */
    public String parserErrorJSON(String jsonError) {
        String msg = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonError);
            JSONObject jsonApp42Fault = jsonObj.getJSONObject("app42Fault");
            msg = jsonApp42Fault.getString("details");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Any extra that was not supplied comes back as null.
     */
    private void getExtras() {
        gift_id = getIntent().getStringExtra("GIFT_ID");
        giftProfileImg = getIntent().getStringExtra("PROFILE_IMG_USER");
        tripID = getIntent().getStringExtra("TRIP_ID");
        userName = Pref.getString("USER_NAME");


    }

    /**
     * Each document in the response goes to setUI, so if more than one came back, the last one
     * decides the screen. A failure is only logged, and the loading layout stays visible.
     */
    private void setupData(String gift_id) {
        StorageService storageService = App42API.buildStorageService();
        storageService.findDocumentById(Configuration.dbName, Configuration.collectionName, gift_id, new App42CallBack() {
            public void onSuccess(Object response) {
                Storage storage = (Storage) response;
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());

                ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                for (int i = 0; i < jsonDocList.size(); i++) {
                    System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                    System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                    System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                    System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                    setUI(jsonDocList.get(i).getJsonDoc());
                }
            }

            public void onException(Exception ex) {
                DeliverOfGiftUserActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                    }
                });
                System.out.println("Exception Message" + ex.getMessage());
            }
        });
    }

    /**
     * Reads only the first entry of "gifts". All keys are read before any view changes, so one
     * missing key throws into the catch below and leaves the loading layout in place.
     */
    private void setUI(final String jsonDoc) {
        DeliverOfGiftUserActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    JSONObject giftUserData = new JSONObject(jsonDoc);


                    String giftName = giftUserData.getJSONArray("gifts").getJSONObject(0).getString("giftName");
                    String giftBringFromLoc = giftUserData.getJSONArray("gifts").getJSONObject(0).getString("giftBringFromLoc");
                    // A non-empty giftApprovalImg1 means an approval photo was already uploaded
                    // for this gift.
                    String isImgOnServer = giftUserData.getJSONArray("gifts").getJSONObject(0).getString("giftApprovalImg1");

                    String giftImgUrl = giftUserData.getJSONArray("gifts").getJSONObject(0).getString("giftImgUrl");
                    // 0 for false and 1 for true
                    int giftApproved = giftUserData.getJSONArray("gifts").getJSONObject(0).getInt("giftApproved");
                    int successfullyDelivered = giftUserData.getInt("successfullyDelivered");

                    name = giftUserData.getString("name");
                    giftUserName = giftUserData.getString("username");
                    giftOfName.setText(name);
                    lblGift.setText(giftName);
                    lblGiftLocation.setText(giftBringFromLoc);


                    // The document has arrived, so the loading placeholder gives way to the
                    // content.
                    if (loadingLayout.getVisibility() == View.VISIBLE) {
                        loadingLayout.setVisibility(View.GONE);
                        postApprovalLayout.setVisibility(View.VISIBLE);
                    }


                    // Falls back to the blank gift drawable when the URL is empty or Picasso
                    // throws, for example on a malformed URL.
                    try {
                        if (!giftImgUrl.equals("")) {
                            Picasso.with(DeliverOfGiftUserActivity.this).load(giftImgUrl).placeholder(R.drawable.user).into(giftDP);
                        } else {
                            Picasso.with(DeliverOfGiftUserActivity.this).load(R.drawable.blankgift).placeholder(R.drawable.user).into(giftDP);
                        }
                    } catch (Exception e) {
                        Picasso.with(DeliverOfGiftUserActivity.this).load(R.drawable.blankgift).placeholder(R.drawable.user).into(giftDP);

                    }
                    // Only 0 counts as pending and is shown in red. Any other value shows as
                    // delivered in green.
                    if (successfullyDelivered == 0) {
                        lblDeliveryStatus.setText(getResources().getString(R.string.pending));
                        lblDeliveryStatus.setTextColor(Color.parseColor("#D32F2F"));
                    } else {
                        lblDeliveryStatus.setText(getResources().getString(R.string.delivered));
                        lblDeliveryStatus.setTextColor(Color.parseColor("#4CAF50"));
                    }


                    // There are three states. With no approval image, the form stays open and only
                    // the card is enabled. With an image and giftApproved 1, the button reads
                    // "gift approved". With an image and any other value, the button reads
                    // "approval sent". In both image cases the inputs are disabled and hidden.
                    if (!isImgOnServer.equals("")) {

                        giftUserCard.setEnabled(true);
                        edtSomeDesc.setEnabled(false);
                        fabChooseImg.setEnabled(false);
                        btnConfirmGiftApproval.setEnabled(false);

                        if (giftApproved == 1) {
                            fabChooseImg.setVisibility(View.GONE);
                            edtSomeDesc.setVisibility(View.GONE);
                            txtPickImg.setVisibility(View.GONE);
                            btnConfirmGiftApproval.setTextColor(Color.parseColor("#FF4D9108"));
                            btnConfirmGiftApproval.setText(getResources().getString(R.string.giftapproved));
                            btnConfirmGiftApproval.setBackgroundColor(Color.WHITE);
                        } else {
                            fabChooseImg.setVisibility(View.GONE);
                            edtSomeDesc.setVisibility(View.GONE);
                            txtPickImg.setVisibility(View.GONE);


                            btnConfirmGiftApproval.setTextColor(getResources().getColor(R.color.colorAccent));
                            btnConfirmGiftApproval.setText(getResources().getString(R.string.approval_sent));
                            btnConfirmGiftApproval.setBackgroundColor(Color.WHITE);
                        }
                    } else {
                        giftUserCard.setEnabled(true);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Attaches every listener. It needs the view fields that initViews binds.
     */
    private void registerEvents() {

        // Opens the details dialog with the same GIFT_ID. setRetainInstance keeps the fragment
        // instance across configuration changes.
        giftDetailsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager fm = getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("GIFT_ID", gift_id);
                GiftMoreDetailsDialogFragment giftMoreDetailsDialogFragment = new GiftMoreDetailsDialogFragment();
                giftMoreDetailsDialogFragment.setRetainInstance(true);
                giftMoreDetailsDialogFragment.setArguments(bundle);
                giftMoreDetailsDialogFragment.show(fm, "fragment_name");
            }
        });


        edtSomeDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Uses the trimmed text, so a description of only spaces keeps the confirm button
                // disabled.
                if (!s.toString().trim().isEmpty()) {
                    btnConfirmGiftApproval.setEnabled(true);
                } else {
                    btnConfirmGiftApproval.setEnabled(false);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        transparent.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN and ACTION_MOVE ask the scroll view not to intercept, so a drag over
                // this overlay is not turned into page scrolling. ACTION_UP gives interception
                // back. Those two actions return false, so the event is not consumed here.
                boolean handled = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        scroll.requestDisallowInterceptTouchEvent(false);
                        handled = true;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        scroll.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        scroll.requestDisallowInterceptTouchEvent(true);
                        break;
                    default:
                        handled = true;
                        break;
                }
                return handled;

            }
        });


        btnConfirmGiftApproval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The description is checked before the image. With both missing, only the field
                // error shows, and the snackbar about the picture appears once text is entered.
                if (!edtSomeDesc.getText().toString().trim().equals("") && !selectedImg.equals("")) {
                    // Concatenates the ids without a separator; for example, tripID "T1" and
                    // gift_id "G9" give the album "T1G9".
                    albumName = tripID + gift_id;
                    someDesc = edtSomeDesc.getText().toString();
                    createAlbum(albumName);
                } else if (edtSomeDesc.getText().toString().trim().equals("")) {
                    edtDescInputLayout.setErrorEnabled(true);
                    edtSomeDesc.setError(getResources().getString(R.string.required_field));

                } else if (selectedImg.equals("")) {

                    Snackbar snackbar = Snackbar
                            .make(findViewById(R.id.main_content), getResources().getString(R.string.select_approval_picture), Snackbar.LENGTH_LONG);
                    snackbar.show();
                }


            }
        });
        // Toggles the details card. Clicks are ignored until setUI enables the card, because
        // initViews disables it.
        giftUserCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (giftDetails.getVisibility() == View.GONE) {
                    giftDetails.setVisibility(View.VISIBLE);
                } else {
                    giftDetails.setVisibility(View.GONE);
                }

            }
        });


        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Lollipop and above, the view opens with a shared-element transition named
                // "fullImg". Both branches pass the file through MainApplication.setImgFile with
                // IMG_TYPE "local".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent i = new Intent(DeliverOfGiftUserActivity.this, FullImageViewActivity.class);
                    // Builds the File from the picked URI's string form, so it points at the
                    // originally picked image rather than the cropped copy.
                    main.setImgFile(new File((image_uris.get(0)).toString()));
                    i.putExtra("IMG_TYPE", "local");
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(DeliverOfGiftUserActivity.this, imageView1, "fullImg");
                    startActivity(i, options.toBundle());

                } else {
                    Intent i = new Intent(DeliverOfGiftUserActivity.this, FullImageViewActivity.class);
                    i.putExtra("IMG_TYPE", "local");
                    main.setImgFile(new File((image_uris.get(0)).toString()));
                    startActivity(i);
                }
            }
        });


        // Returns true so that this view receives the whole gesture. Either ACTION_UP or
        // ACTION_CANCEL restores the scale and opens the picker.
        fabChooseImg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        spring.setEndValue(1);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:


                        spring.setEndValue(0);
                        getImages();
                        break;
                }


                return true;
            }
        });

    }

    private void doFileUpload() {
        // Called from the album callbacks; upLoadPhotos shows its dialog, so it runs on the UI
        // thread.
        DeliverOfGiftUserActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                upLoadPhotos(albumName, compressedImg);
            }
        });
    }

    /**
     * The document is fetched again, so the rebuilt version starts from the current server copy.
     * The push is started right after the update request, without waiting for its result. The
     * dialog is dismissed once both are started.
     */
    private void updateNewData(final String gift_id, final String desc, final String serverImg) {
        DeliverOfGiftUserActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final ProgressDialog pd = ProgressDialog.show(DeliverOfGiftUserActivity.this, "", getResources().getString(R.string.please_wait));
                StorageService storageService = App42API.buildStorageService();
                storageService.findDocumentById(Configuration.dbName, Configuration.collectionName, gift_id, new App42CallBack() {
                    public void onSuccess(Object response) {
                        Storage storage = (Storage) response;
                        System.out.println("dbName is " + storage.getDbName());
                        System.out.println("collection Name is " + storage.getCollectionName());

                        ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                        for (int i = 0; i < jsonDocList.size(); i++) {
                            System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                            System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                            System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                            System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());

                            // For example, a tripLat of 12.5 is passed as "12.5". If onMapReady
                            // never got a location, it is passed as "0.0".
                            JSONObject retrivedData = parseGiftDoc(jsonDocList.get(i).getJsonDoc(), desc, serverImg, String.valueOf(tripLat), String.valueOf(tripLng));
                            updateNewJSONDocOnServer(gift_id, retrivedData);
                        }

                        // The receiving side reads "notificationType" and "profileimg" here.
                        // "profileimg" carries the uploaded approval photo's URL.
                        message.put("notificationType", "giftBuyApproval");
                        message.put("profileimg", imgUrlFromServer);
                        message.put("msg", "Gift approval is sent by  " + userName);
                        message.put("id", "" + random.nextInt());
                        pushNotificationService = App42API
                                .buildPushNotificationService();
                        pushNotificationService.sendPushMessageToUser(
                                giftUserName, message, new App42CallBack() {
                                    public void onSuccess(Object response) {

                                        PushNotification pushNotification = (PushNotification) response;
                                        System.out.println("userName is "
                                                + pushNotification.getUserName());
                                        System.out.println("Message is "
                                                + pushNotification.getMessage());
                                        System.out.println("Expiry is"
                                                + pushNotification.getExpiry());


                                    }

                                    public void onException(Exception ex) {
                                        System.out.println("Exception Message"
                                                + ex.getMessage());
                                    }
                                });

                        // The form is locked once the update succeeds. The result of the push is
                        // only logged.
                        DeliverOfGiftUserActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                            }
                        });

                    }

                    public void onException(final Exception ex) {
                        DeliverOfGiftUserActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                                System.out.println("Exception Message" + ex.getMessage());
                            }
                        });

                    }
                });
            }
        });

    }

    /**
     * Replaces the whole stored document with retrivedData. Any field that parseGiftDoc did not
     * copy is therefore gone from the server.
     */
    private void updateNewJSONDocOnServer(String giftID, JSONObject retrivedData) {
        StorageService storageService = App42API.buildStorageService();
        storageService.updateDocumentByDocId(Configuration.dbName, Configuration.collectionName,
                giftID, retrivedData, new App42CallBack() {
                    public void onSuccess(Object response) {
                        Storage storage = (Storage) response;
                        System.out.println("dbName is " + storage.getDbName());
                        System.out.println("collection Name is " + storage.getCollectionName());

                        ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                        for (int i = 0; i < jsonDocList.size(); i++) {
                            System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                            System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                            System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                            System.out.println("Gift Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                        }
                        // Locks the form so that the same approval cannot be sent again from this
                        // screen.
                        DeliverOfGiftUserActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnConfirmGiftApproval.setText(getResources().getString(R.string.approval_sent2));
                                btnConfirmGiftApproval.setEnabled(false);
                                fabChooseImg.setEnabled(false);
                                edtSomeDesc.setText(null);
                                edtSomeDesc.setEnabled(false);
                                Toast.makeText(DeliverOfGiftUserActivity.this, getResources().getString(R.string.approval_sent2), Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                    // On failure the form stays editable, so the user can submit again.
                    public void onException(Exception ex) {
                        System.out.println("Exception Message" + ex.getMessage());
                    }
                });
    }

    /**
     * Builds a new document rather than editing the old one. It copies the listed top-level fields
     * and replaces "gifts" with one object that holds the new approval data. If any key is
     * missing, the catch returns what was built so far; with no "buddyRelation", for example, only
     * deliveryDate, successfullyDelivered, transactionID and finalCharges are present, and "gifts"
     * is absent.
     */
    private JSONObject parseGiftDoc(String jsonDoc, String desc,
                                    String serverImg, String tripLat, String tripLng) {
        JSONObject json = new JSONObject();
        JSONObject giftObjects = new JSONObject();
        JSONArray arr = new JSONArray();
        try {


            JSONObject giftJSON = new JSONObject(jsonDoc);


            String username = giftJSON.getString("username");
            String name = giftJSON.getString("name");
            String type = giftJSON.getString("type");
            String profile_img = giftJSON.getString("profile_img");
            // Every gift field is read from "gifts"[0]. Entries after the first are not carried
            // over.
            String giftDesc = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("giftDesc");
            String giftExpectedDate = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("giftExpectedDate");
            String giftPrice = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("giftPrice");
            String giftName = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("giftName");
            String giftBringFromLoc = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("giftBringFromLoc");
            String giftType = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("giftType");

            int successfullyDelivered = giftJSON.getInt("successfullyDelivered");
            String giftImgUrl = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("giftImgUrl");
            String deliveryDate = giftJSON.getString("deliveryDate");
            json.put("deliveryDate", deliveryDate);
            giftObjects.put("giftImgUrl", giftImgUrl);
            json.put("successfullyDelivered", successfullyDelivered);

            String transactionID = giftJSON.getString("transactionID");
            json.put("transactionID", transactionID);

            String finalCharges = giftJSON.getString("finalCharges");
            json.put("finalCharges", finalCharges);

            String buddyRelation = giftJSON.getString("buddyRelation");
            json.put("buddyRelation", buddyRelation);

            String dealDate = giftJSON.getString("dealDate");
            String approvalDate = giftJSON.getString("approvalDate");
            json.put("dealDate", dealDate);
            json.put("approvalDate", approvalDate);

            giftObjects.put("giftType", giftType);
            giftObjects.put("giftDesc", giftDesc);
            giftObjects.put("giftExpectedDate", giftExpectedDate);
            giftObjects.put("giftBringFromLoc", giftBringFromLoc);
            giftObjects.put("giftName", giftName);
            giftObjects.put("giftPrice", giftPrice);
            // Records the delivering user and the trip that carries the gift.
            giftObjects.put("giftDeliverByUserName", userName);
            giftObjects.put("travelerTripID", tripID);
            giftObjects.put("tripLat", tripLat);
            giftObjects.put("tripLng", tripLng);
            giftObjects.put("giftDeliverByName", "");
            giftObjects.put("giftApprovalImg1", serverImg);
            giftObjects.put("giftApprovalImg2", "");
            giftObjects.put("giftApprovalImg3", "");
            giftObjects.put("giftApprovalDesc", desc);
            // Each new approval resets the state to not approved, so setUI shows "approval sent"
            // until the gift's owner approves it.
            giftObjects.put("giftApproved", 0);

            arr.put(giftObjects);
            json.put("username", username);
            json.put("name", name);
            // Marks the request as confirmed on every approval that is sent.
            json.put("isRequestConfirmed", 1);
            json.put("type", type);
            json.put("profile_img", profile_img);
            json.put("gifts", arr);

            Log.d("new updated JSON", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The photo is named after the last path segment of imgPath. The response lists the album's
     * photos; the loop keeps the URL of the last one, which becomes the approval image.
     */
    private void upLoadPhotos(String albumName, String imgPath) {
        final ProgressDialog pd = ProgressDialog.show(this, "", getResources().getString(R.string.please_wait2));
        PhotoService photoService = App42API.buildPhotoService();
        photoService.addPhoto(userName, albumName, new File(imgPath).getName(), "travel", imgPath, new App42CallBack() {

            @Override
            public void onSuccess(Object response) {
                Album album = (Album) response;
                System.out.println("albumName is " + album.getName());
                System.out.println("userName is " + album.getUserName());
                System.out.println("description is " + album.getDescription());

                ArrayList<Album.Photo> photoList = album.getPhotoList();
                pd.dismiss();
                for (Album.Photo photo : photoList) {
                    System.out.println("name is " + photo.getName());
                    System.out.println("description is " + photo.getDescription());
                    System.out.println("ThumbNail Tiny Url" + photo.getThumbNailTinyUrl());
                    System.out.println("ThumbNail Url" + photo.getThumbNailUrl());
                    System.out.println("Tiny Url" + photo.getTinyUrl());
                    System.out.println("Url" + photo.getUrl());
                    imgUrlFromServer = photo.getUrl();
                }
                // updateNewData posts its own work to the UI thread, so it can be called from this
                // callback.
                updateNewData(gift_id, someDesc, imgUrlFromServer);
            }

            @Override
            public void onException(Exception ex) {

                DeliverOfGiftUserActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pd.dismiss();
                    }
                });

                System.out.println("Exception Message" + ex.getMessage());
            }
        });
    }

    private void createAlbum(String albumName) {
        // The upload starts once the album exists: created now, or already there (a failure
        // such as an existing album is only logged).
        AlbumService albumService = App42API.buildAlbumService();
        albumService.createAlbum(userName, albumName, "trip and gift approval",
                new App42CallBack() {

                    @Override
                    public void onSuccess(Object response) {
                        Album album = (Album) response;
                        System.out.println("User Name" + album.getUserName());
                        System.out.println("Album Name" + album.getName());
                        System.out.println("Description" + album.getDescription());
                        doFileUpload();
                    }

                    @Override
                    public void onException(Exception exce) {
                        System.out.println("Exception Message" + exce.getMessage());
                        doFileUpload();
                    }
                });
    }

    /**
     * The result returns in onActivityResult under INTENT_REQUEST_GET_IMAGES.
     */
    private void getImages() {

        Intent intent = new Intent(this, ImagePickerActivity.class);
        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
    }


    /**
     * Bound views start in their locked state: the confirm button and the user card are disabled
     * and the preview row is hidden. initializeSpringEffect runs last because its listener scales
     * fabChooseImg.
     */
    private void initViews() {
        main = MainApplication.getInstance();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        giftOfName = (TextView) findViewById(R.id.giftOfName);
        lblGift = (TextView) findViewById(R.id.lblGift);
        lblGiftLocation = (TextView) findViewById(R.id.lblGiftLocation);

        fabChooseImg = (CircleImageView) findViewById(R.id.fabChoosePic);
        lblDeliveryStatus = (TextView) findViewById(R.id.lblDeliveryStatus);
        deleiveryBoyprofile_image = (CircleImageView) findViewById(R.id.giftOfImg);
        giftDP = (ImageView) findViewById(R.id.giftDP);
        btnConfirmGiftApproval = (Button) findViewById(R.id.btnConfirmGiftApproval);
        btnConfirmGiftApproval.setEnabled(false);
        giftUserCard = (CardView) findViewById(R.id.giftUserCard);
        edtDescInputLayout = (TextInputLayout) findViewById(R.id.edtDescInputLayout);
        giftDetails = (CardView) findViewById(R.id.giftDetails);
        giftDetailsCard = (CardView) findViewById(R.id.giftDetailsCard);
        imageView1 = (ImageView) findViewById(R.id.giftPic1);

        giftUserCard.setEnabled(false);

        lnImgLayout = (LinearLayout) findViewById(R.id.lnImgLayout);
        lnImgLayout.setVisibility(View.GONE);
        edtSomeDesc = (EditText) findViewById(R.id.edtSomeDesc);
        scroll = (NestedScrollView) findViewById(R.id.nestedScrollView);
        transparent = (ImageView) findViewById(R.id.imagetrans);
        txtPickImg = (TextView) findViewById(R.id.txtPickImg);
        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        postApprovalLayout = (LinearLayout) findViewById(R.id.postApprovalLayout);


        collapsingToolbar = (CollapsingToolbarLayout) findViewById(
                R.id.collapsing_toolbar);
        initializeSpringEffect();

    }

    /**
     * The scale is 1 − 0.5 × value. At rest (value 0) the button is full size; when pressed (value
     * 1) it shrinks to 0.5; during the spring's overshoot it passes briefly beyond those bounds.
     */
    private void initializeSpringEffect() {
        SpringSystem springSystem = SpringSystem.create();
        try {
            spring = springSystem.createSpring();
            spring.addListener(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    float value = (float) spring.getCurrentValue();
                    float scale = 1f - (value * 0.5f);
                    fabChooseImg.setScaleX(scale);
                    fabChooseImg.setScaleY(scale);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        supportFinishAfterTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button closes the screen with the same exit transition as back.
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picking and cropping happen in two steps. The picker result starts the crop activity, and
     * the crop result sets selectedImg, compresses the file and shows the preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final ImageCompression imageCompression = new ImageCompression(this);

        switch (requestCode) {
            case INTENT_REQUEST_GET_IMAGES:
                if (resultCode == RESULT_OK) {
                    // A cancelled picker skips this branch through the RESULT_OK check, so data is
                    // read only on success.
                    image_uris = data.getParcelableArrayListExtra("image_uris");
                    if (image_uris == null || image_uris.size() == 0) {
                        return;
                    } else {

                        Log.d("img", image_uris.get(0).getPath());

                        int numberOfImagePicked = image_uris.size();
                        if (numberOfImagePicked != 0) {
                            // More than one pick only shows a toast. No crop starts, and the
                            // earlier selection is kept.
                            if (numberOfImagePicked > 1) {
                                Toast.makeText(this, getResources().getString(R.string.please_select_one), Toast.LENGTH_SHORT).show();
                            } else {
                                CropImage.activity(Uri.fromFile(new File(image_uris.get(0).getPath())))
                                        .setGuidelines(CropImageView.Guidelines.ON)
                                        .start(this);
                            }
                        }
                    }
                }
                break;

            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // This is read before resultCode is checked. Only a RESULT_OK crop changes
                // selectedImg.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {

                    // Both branches store the same values. The first also reveals the preview row,
                    // which initViews hid.
                    if (lnImgLayout.getVisibility() == View.GONE) {
                        lnImgLayout.setVisibility(View.VISIBLE);

                        Uri resultUri = result.getUri();
                        selectedImg = resultUri.getPath();
                        compressedImg = imageCompression.compressImage(selectedImg);
                        Picasso.with(DeliverOfGiftUserActivity.this).load(new File(compressedImg)).into(imageView1);
                    } else {
                        Uri resultUri = result.getUri();
                        selectedImg = resultUri.getPath();
                        compressedImg = imageCompression.compressImage(selectedImg);
                        Picasso.with(DeliverOfGiftUserActivity.this).load(new File(compressedImg)).into(imageView1);

                    }


                }
                break;


            default:
                break;

        }

    }

    /**
     * super runs first, so the touched view handles the event before the keyboard check. The raw
     * screen point is moved into the field's parent coordinates. For example, with the field's
     * left edge at parent x 40 and screen x 100, a tap at raw x 150 gives x = 150 + 40 − 100 = 90,
     * which is then compared with the field's left and right edges.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        if (view instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // Hide the keyboard when the touch ends outside the focused field
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                        .getWindowToken(), 0);
            }
        }
        return ret;
    }

    /**
     * Either the fine or the coarse location permission is enough. Without both, the map gets no
     * setup, and tripLat and tripLng stay 0.0.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {


            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setRotateGesturesEnabled(true);
            mMap.getUiSettings().setZoomGesturesEnabled(true);

            // When no location can be obtained, no marker is placed and the stored coordinates
            // stay unchanged.
            if (gps.canGetLocation()) {
                tripLat = gps.getLatitude();
                tripLng = gps.getLongitude();
                Log.d("lat", tripLat + "");
                Log.d("lng", tripLng + "");
                LatLng myLoc = new LatLng(tripLat, tripLng);
                mMap.addMarker(new MarkerOptions()
                        .position(myLoc)
                        .title("Your current location").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(myLoc)      // Sets the center of the map to the current location
                        .zoom(12)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder
                // The camera first jumps to the location, then animates to zoom 12 around it.
                mMap.moveCamera(CameraUpdateFactory.newLatLng(myLoc));
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }
        }
    }


}
