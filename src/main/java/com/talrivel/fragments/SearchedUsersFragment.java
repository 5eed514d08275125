/*
 * Shows a bottom sheet with a traveller's trip and profile, lets the signed-in user pick one of
 * their own open gift documents, and sends the traveller a buddy request that carries that gift
 * and the trip id. setupDialog inflates the view and copies the arguments and saved preferences
 * into fields. It then starts two independent asynchronous App42 calls: one loads the user's gifts
 * into userGiftRows for the spinner, and the other replaces the shown name with the traveller's
 * profile data. The spinner's selection fills the giftItemID, giftname and giftLoc fields, which
 * the send button reads when it builds the request message. A successful request sends a push
 * notification to the traveller and closes the sheet, and a failed one shows a toast chosen from
 * the error code.
 */
package com.talrivel.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.R;
import com.talrivel.activities.FullImageViewActivity;
import com.talrivel.adapters.SelectUserGiftAdapter;
import com.talrivel.beans.UserGiftRow;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.MainApplication;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.buddy.Buddy;
import com.shephertz.app42.paas.sdk.android.buddy.BuddyService;
import com.shephertz.app42.paas.sdk.android.push.PushNotification;
import com.shephertz.app42.paas.sdk.android.push.PushNotificationService;
import com.shephertz.app42.paas.sdk.android.storage.Query;
import com.shephertz.app42.paas.sdk.android.storage.QueryBuilder;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.shephertz.app42.paas.sdk.android.user.User;
import com.shephertz.app42.paas.sdk.android.user.UserService;
import com.squareup.picasso.Picasso;
import com.tramsun.libs.prefcompat.Pref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are filled by getExtras and by the App42 callbacks, and are read later by the click and
 * selection listeners, so they carry state between those steps.
 */
public class SearchedUsersFragment extends BottomSheetDialogFragment {
    /**
     * Built in buildService and used only after a friend request succeeds, to notify the
     * traveller.
     */
    PushNotificationService pushNotificationService;
    ProgressDialog pd;
    /**
     * Payload map for the push notification; one instance is reused, so each send overwrites the
     * same keys.
     */
    HashMap<String, String> message = new HashMap<String, String>();
    /**
     * Supplies the "id" value of each push payload; the fixed seed gives the same sequence of ids
     * each time the fragment is created.
     */
    Random random = new Random(88888);
    /**
     * userName is the signed-in user read from preferences; it is both the owner filter of the
     * gift query and the sender of the buddy request.
     */
    private String userName, fromDate, toDate, tripID, fromPlace, toPlace;
    private ImageView imgProfileImage;
    ProgressBar pbGiftLoading;
    private TextView txtFromDate, txtToDate, txtProfileName, txtProfileNum, txtProfileEmail, txtNogifts, txtTravellingFrom, txtTravellingTo;
    private Button btnSendRequest;
    /**
     * giftItemID, giftname and giftLoc stay null until the spinner reports a selection; profileImg
     * is the current user's picture, sent in the push payload.
     */
    private String name, profileImg, travelerProfileImg, giftItemID, giftname, giftLoc;
    /**
     * Shared by the adapter and parseJSON: rows are appended in the storage callback, and the
     * adapter is told to refresh afterwards on the UI thread.
     */
    ArrayList<UserGiftRow> userGiftRows = new ArrayList<>();
    private SelectUserGiftAdapter selectUserGiftAdapter;
    private AppCompatSpinner giftSpinner;
    /**
     * Stays null when the arguments carry no USERNAME, in which case no profile lookup is made.
     */
    private String travellerUserName = null;
    private UserService userService;

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_searchedusers_fragment, null);
        txtTravellingFrom = (TextView) contentView.findViewById(R.id.txtTravellingFrom);
        txtTravellingTo = (TextView) contentView.findViewById(R.id.txtTravellingTo);
        txtFromDate = (TextView) contentView.findViewById(R.id.txtFromDate);
        txtProfileName = (TextView) contentView.findViewById(R.id.txtProfileName);
        txtProfileNum = (TextView) contentView.findViewById(R.id.txtProfileNum);
        txtProfileEmail = (TextView) contentView.findViewById(R.id.txtProfileEmail);
        txtToDate = (TextView) contentView.findViewById(R.id.txtToDate);
        imgProfileImage = (ImageView) contentView.findViewById(R.id.travellerProfileImg);
        btnSendRequest = (Button) contentView.findViewById(R.id.btnSendRequest);
        giftSpinner = (AppCompatSpinner) contentView.findViewById(R.id.spGiftList);
        pbGiftLoading = (ProgressBar) contentView.findViewById(R.id.pbGiftLoading);
        txtNogifts = (TextView) contentView.findViewById(R.id.txtNoGift);
        selectUserGiftAdapter = new SelectUserGiftAdapter(getActivity(), userGiftRows);
        // The spinner is hidden and the progress bar shown until the gift query returns; the send
        // button stays disabled so no request can go out before the gift list has loaded.
        giftSpinner.setVisibility(View.GONE);
        pbGiftLoading.setVisibility(View.VISIBLE);
        giftSpinner.setAdapter(selectUserGiftAdapter);
        btnSendRequest.setEnabled(false);

        // Must run before anything that reads the argument fields, such as the image load just
        // below and both service calls.
        getExtras();

        // Creates the push and user services; setTripUserData uses userService, so this has to
        // come before it.
        buildService();

        try {
            // With no image URL in the arguments, the bundled user drawable is loaded instead;
            // both paths crop to 500 by 500 pixels. A missing PROFILE_IMG argument makes equals
            // throw, and the empty catch then leaves the image unset.
            if (!travelerProfileImg.equals("")) {
                Picasso.with(getActivity()).load(travelerProfileImg).error(R.drawable.user).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(imgProfileImage);
            } else {
                Picasso.with(getActivity()).load(R.drawable.user).error(R.drawable.user).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(imgProfileImage);
            }
        } catch (Exception ex) {
        }

        txtTravellingFrom.setText(fromPlace);
        txtTravellingTo.setText(toPlace);
        txtFromDate.setText(fromDate);
        txtToDate.setText(toDate);
        // setContentView attaches contentView to the sheet container; only after that does
        // getParent, a few lines below, return the view whose CoordinatorLayout params carry the
        // BottomSheetBehavior.
        dialog.setContentView(contentView);
        txtProfileName.setText(name);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        // Both calls return at once; their results arrive later through App42 callbacks, which
        // switch to the UI thread before touching views.
        setupData();
        setTripUserData();
        // The dialog is passed in so that a successful request can dismiss it from inside the send
        // listener.
        registerEvents(dialog);

        // Expands the sheet fully instead of leaving it at peek height, and attaches the callback
        // that closes the fragment once the sheet is hidden.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
            ((BottomSheetBehavior) behavior).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Closing the fragment when the sheet reaches the hidden state ties the drag-to-hide gesture
     * to dismissal of the whole dialog.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Looks up the traveller by user name and, on success, overwrites the FNAME shown in
     * setupDialog with the profile's first name and fills mobile and email. Lookup failures are
     * ignored, leaving the argument name in place.
     */
    private void setTripUserData() {
        if (travellerUserName != null) {
            userService.getUser(travellerUserName, new App42CallBack() {
                @Override
                public void onSuccess(Object o) {
                    final User userProfile = (User) o;
                    try {
                        // If the fragment has been detached, getActivity returns null; the
                        // resulting exception is caught and printed, and the views stay as they
                        // were.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtProfileName.setText(userProfile.getProfile().getFirstName());
                                txtProfileNum.setText(userProfile.getProfile().getMobile());
                                txtProfileEmail.setText(userProfile.getEmail());
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onException(Exception e) {
                }
            });
        }
    }

    /**
     * Reads the arguments set by whoever opened the sheet, so getArguments must be non-null. Trip
     * and traveller values come from the arguments, while the current user's name and picture come
     * from preferences.
     */
    private void getExtras() {
        Bundle b = getArguments();
        fromPlace = b.getString("FROM_PLACE");
        toPlace = b.getString("TO_PLACE");
        fromDate = b.getString("FROM_DATE");
        toDate = b.getString("TO_DATE");
        travelerProfileImg = b.getString("PROFILE_IMG");
        profileImg = Pref.getString("USER_CURRENT_DP");
        travellerUserName = b.getString("USERNAME");
        userName = Pref.getString("USER_NAME");
        name = b.getString("FNAME");
        tripID = b.getString("TRIP_ID");
    }

    private void registerEvents(final Dialog dialog) {

        // Opens a full-screen view of the traveller's image; the URL is handed over through the
        // application singleton's setGiftpic1 rather than the intent, and IMG_TYPE "serverImg"
        // goes in the intent.
        imgProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MainApplication appClass = MainApplication.getInstance();
                // On Lollipop and later a scene transition shares imgProfileImage under the name
                // "fullImg"; older versions start the activity without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(getActivity(), FullImageViewActivity.class);
                    appClass.setGiftpic1(travelerProfileImg);
                    intent.putExtra("IMG_TYPE", "serverImg");
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), imgProfileImage, "fullImg");
                    startActivity(intent, options.toBundle());
                } else {
                    Intent intent = new Intent(getActivity(), FullImageViewActivity.class);
                    appClass.setGiftpic1(travelerProfileImg);
                    intent.putExtra("IMG_TYPE", "serverImg");
                    startActivity(intent);
                }
            }
        });

        // The position indexes userGiftRows directly, which matches the spinner because the
        // adapter was built over the same list.
        giftSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                giftItemID = userGiftRows.get(position).getGiftID();
                giftname = userGiftRows.get(position).getGiftname();
                giftLoc = userGiftRows.get(position).getGiftLocation();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnSendRequest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // A detached fragment sends nothing.
                    if (getActivity() == null) {
                        return;
                    } else {
                        // Dismissing a dialog still showing from an earlier tap keeps only one
                        // progress dialog on screen.
                        if ((pd != null) && pd.isShowing()) {
                            pd.dismiss();
                        }
                        pd = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.loading2));
                    }
                } catch (Exception ex) {

                }


                // The request body is a JSON string with the localized trip text, the trip id and
                // the selected gift's id, name and location.
                String msg = makeMsgJSON(giftItemID, giftname, giftLoc);
                BuddyService buddyService = App42API.buildBuddyService();
                Log.d("frnd msg", msg);
                // The request goes from the current user to the traveller; on success the push and
                // UI updates run only while the fragment is still attached.
                buddyService.sendFriendRequest(userName, travellerUserName, msg, new App42CallBack() {
                    public void onSuccess(Object response) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // The payload names the recipient, the notification type, the
                                    // sender's picture, the gift and the trip, plus a fixed
                                    // English text.
                                    message.put("user", travellerUserName);
                                    message.put("notificationType", "sendRequest");
                                    message.put("profileimg", profileImg);
                                    message.put("giftID", giftItemID);
                                    message.put("tripID", tripID);
                                    message.put("msg", "Hi, I saw that you have a trip, Want to connect with you, Please accept my request.");
                                    // The map holds strings only, so the random int is
                                    // concatenated into text.
                                    message.put("id", "" + random.nextInt());
                                    // The push result is only printed, and the sheet closes just
                                    // below without waiting for it.
                                    pushNotificationService.sendPushMessageToUser(travellerUserName, message, new App42CallBack() {
                                        public void onSuccess(Object response) {
                                            PushNotification p = (PushNotification) response;
                                            System.out.println("userName is " + p.getUserName());
                                            System.out.println("Message is " + p.getMessage());
                                            System.out.println("Expiry is" + p.getExpiry());
                                        }

                                        public void onException(Exception ex) {
                                            System.out.println("Exception Message" + ex.getMessage());
                                        }
                                    });
                                    pd.hide();
                                    dialog.dismiss();
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.request_sent_successfully), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        // This logging runs in the callback whether or not the fragment is still
                        // attached.
                        Buddy buddy = (Buddy) response;
                        System.out.println("userName is : " + buddy.getUserName());
                        System.out.println("buddyName is : " + buddy.getBuddyName());
                        System.out.println("message is : " + buddy.getMessage());
                        System.out.println("sendedOn is : " + buddy.getSendedOn());
                    }

                    public void onException(final Exception ex) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // App error codes pick a string resource: 4613, 4601 and 4602
                                    // all show already_sent, while 1500, 4600 and 1400 each have
                                    // their own message. Any other code shows the details parsed
                                    // from the exception message.
                                    App42Exception ex1 = (App42Exception) ex;
                                    int appErrorCode = ex1.getAppErrorCode();
                                    if (appErrorCode == 4613)
                                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.already_sent), Toast.LENGTH_SHORT).show();
                                    else if (appErrorCode == 1500)
                                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.internal_server_error), Toast.LENGTH_SHORT).show();
                                    else if (appErrorCode == 4600)
                                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.does_not_exist2), Toast.LENGTH_SHORT).show();
                                    else if (appErrorCode == 4601)
                                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.already_sent), Toast.LENGTH_SHORT).show();
                                    else if (appErrorCode == 4602)
                                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.already_sent), Toast.LENGTH_SHORT).show();
                                    else if (appErrorCode == 1400)
                                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.parameter_invalid), Toast.LENGTH_SHORT).show();
                                    else
                                        Toast.makeText(getActivity(), parserErrorJSON(ex.getMessage().toString()), Toast.LENGTH_SHORT).show();
                                    // Hidden in every error branch, and the sheet stays open, so
                                    // the user can try again.
                                    pd.hide();
                                }
                            });
                        }
                        System.out.println("Exception Message" + ex.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Extracts app42Fault.details from an error message in JSON. For example
     * {"app42Fault":{"details":"Not found"}} yields "Not found"; a message that is not JSON or
     * lacks either key prints the stack trace and returns null.
     */
    public String parserErrorJSON(String jsonError) {
        String errorMsg = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonError);
            JSONObject appErrorObj = jsonObject.getJSONObject("app42Fault");
            errorMsg = appErrorObj.getString("details");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorMsg;
    }

    /**
     * getActivity is read for the localized text, so this must run while attached; the send
     * listener returns early otherwise.
     */
    private String makeMsgJSON(String giftID, String giftname, String giftLoc) {
        JSONObject json = new JSONObject();
        try {
            json.put("msg", getActivity().getResources().getString(R.string.i_saw_trip));
            json.put("tripID", tripID);
            json.put("giftID", giftID);
            json.put("giftName", giftname);
            json.put("giftLoc", giftLoc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Called once from setupDialog, before the profile lookup and before any send.
     */
    private void buildService() {
        pushNotificationService = App42API.buildPushNotificationService();
        userService = App42API.buildUserService();
    }


    /**
     * Loads gifts owned by the current user that have type gift, are not yet delivered and have no
     * confirmed request; the four equality tests are chained as ((q1 AND q2) AND q3) AND q4.
     */
    private void setupData() {
        StorageService storageService = App42API.buildStorageService();

        Query q1 = QueryBuilder.build("username", userName, QueryBuilder.Operator.EQUALS);
        Query q2 = QueryBuilder.build("type", "gift", QueryBuilder.Operator.EQUALS);
        Query q3 = QueryBuilder.build("successfullyDelivered", 0, QueryBuilder.Operator.EQUALS);
        Query q4 = QueryBuilder.build("isRequestConfirmed", 0, QueryBuilder.Operator.EQUALS);

        Query query = QueryBuilder.compoundOperator(q1, QueryBuilder.Operator.AND, q2);
        Query query1 = QueryBuilder.compoundOperator(query, QueryBuilder.Operator.AND, q3);
        Query query2 = QueryBuilder.compoundOperator(query1, QueryBuilder.Operator.AND, q4);

        storageService.findDocumentsByQuery(Configuration.dbName, Configuration.collectionName, query2, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                Storage storage = (Storage) response;
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());
                ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                // Each document goes through parseJSON; a document that fails to parse adds no
                // row, so the list can be shorter than jsonDocList.
                for (int i = 0; i < jsonDocList.size(); i++) {
                    System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                    System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                    System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                    System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                    parseJSON(jsonDocList.get(i).getJsonDoc(), jsonDocList.get(i).getDocId());
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectUserGiftAdapter.notifyDataSetChanged();
                            // The visibility check makes the swap from progress bar to spinner
                            // happen once, and it is also where sending becomes possible.
                            if (pbGiftLoading.getVisibility() == View.VISIBLE && giftSpinner.getVisibility() == View.GONE) {
                                pbGiftLoading.setVisibility(View.GONE);
                                giftSpinner.setVisibility(View.VISIBLE);
                                if (txtNogifts.getVisibility() == View.VISIBLE) {
                                    txtNogifts.setVisibility(View.GONE);
                                }
                                btnSendRequest.setEnabled(true);
                            }
                        }
                    });
                }
            }

            @Override
            public void onException(Exception ex) {
                System.out.println("Exception Message" + ex.getMessage());
                // The "no gift" text is shown only when no rows exist; the button stays disabled
                // so no request can be sent without a gift.
                if (userGiftRows.size() == 0) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pbGiftLoading.getVisibility() == View.VISIBLE && giftSpinner.getVisibility() == View.GONE) {
                                    pbGiftLoading.setVisibility(View.GONE);
                                    giftSpinner.setVisibility(View.GONE);
                                    txtNogifts.setVisibility(View.VISIBLE);
                                    btnSendRequest.setEnabled(false);
                                }
                            }
                        });
                    } catch (Exception ex1) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Only the first entry of the document's gifts array is read; any further entries are ignored.
     */
    private void parseJSON(String s, String docId) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            JSONArray gifts = jsonObject.getJSONArray("gifts");
            String giftName = gifts.getJSONObject(0).getString("giftName");
            // the remaining fields are only read so that incomplete gifts are skipped
            gifts.getJSONObject(0).getString("giftDesc");
            String giftBringFromLoc = gifts.getJSONObject(0).getString("giftBringFromLoc");
            gifts.getJSONObject(0).getString("giftExpectedDate");
            gifts.getJSONObject(0).getString("giftPrice");
            String giftImgUrl = gifts.getJSONObject(0).getString("giftImgUrl");

            // The row pairs the storage document id, which is not a field of the gift JSON, with
            // the gift's name, image URL and bring-from location.
            userGiftRows.add(new UserGiftRow(giftName, docId, giftImgUrl, giftBringFromLoc));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
