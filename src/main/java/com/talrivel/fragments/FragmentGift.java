/*
 * Lists the current user's gift documents from App42 storage whose successfullyDelivered value is
 * -1 or 0, in a RecyclerView with slide animations. setupData runs the query, and its callbacks
 * post to the UI thread, rebuild giftArray through parseJSON, and notify the adapter, which holds
 * that same list. A load starts when the activity is created, on swipe-to-refresh, on the
 * DashBoard onPressYes callback, and on each "updateData" broadcast received between onResume and
 * onPause. The username used in the query is read from preferences in onCreate, before any of
 * these can run.
 */
package com.talrivel.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.activities.DashBoard;
import com.talrivel.adapters.UserGiftAdapter;
import com.talrivel.beans.Gift;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.MainApplication;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.storage.Query;
import com.shephertz.app42.paas.sdk.android.storage.QueryBuilder;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.tramsun.libs.prefcompat.Pref;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.adapters.SlideInRightAnimationAdapter;
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGift extends Fragment implements DashBoard.UpdateDataListener {

    private RecyclerView giftList;
    /**
     * This same list is handed to UserGiftAdapter in onCreateView. It is cleared and filled only
     * inside UI-thread runnables, so each rebuild and its notifyDataSetChanged happen in one pass
     * on that thread.
     */
    private ArrayList<Gift> giftArray = new ArrayList<Gift>();
    private String username;
    private UserGiftAdapter userGiftAdapter;
    private MainApplication main;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView txtNoGift;
    private ProgressBar pbGiftLoading;
    /**
     * Holds the receiver registered in the latest onResume, so onPause can unregister that exact
     * instance.
     */
    private BroadcastReceiver updateDpReciever;

    /**
     * Wraps userGiftAdapter and is the adapter attached to the RecyclerView, so change
     * notifications are sent through this wrapper.
     */
    private SlideInRightAnimationAdapter slideAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gift, container, false);
        giftList = (RecyclerView) rootView.findViewById(R.id.giftList);
        txtNoGift = (TextView) rootView.findViewById(R.id.txtNoGift);
        pbGiftLoading = (ProgressBar) rootView.findViewById(R.id.pbGiftLoading);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshGifts);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorAccent, R.color.colorAccent);
        main = MainApplication.getInstance();
        // The adapter holds giftArray by reference, so later clears and adds appear once the
        // attached adapter is notified.
        userGiftAdapter = new UserGiftAdapter(getActivity(), giftArray);
        giftList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Declares that the RecyclerView's own size does not depend on its contents, which lets
        // item changes avoid resizing the list view.
        giftList.setHasFixedSize(true);
        giftList.setItemAnimator(new SlideInUpAnimator(new OvershootInterpolator(1f)));
        slideAdapter = new SlideInRightAnimationAdapter(userGiftAdapter);
        // With false, items animate each time they are bound, including when they are scrolled
        // back into view, not only on first display.
        slideAdapter.setFirstOnly(false);
        try {
            giftList.setAdapter(slideAdapter);
        } catch (Exception e) {
            System.out.print(e.getMessage().toString());
        }
        registerEvents();
        return rootView;
    }

    private void registerEvents() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setupData();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here, after onCreate has read username and onCreateView has built
        // the views and adapter that the callbacks use.
        setupData();
    }

    private void setupData() {

        StorageService storageService = App42API.buildStorageService();
        // The full query is (username equals the stored user AND type equals "gift") AND
        // (successfullyDelivered is -1 OR 0). A document with successfullyDelivered 1, for
        // example, is never listed.
        Query q1 = QueryBuilder.build("username", username, QueryBuilder.Operator.EQUALS);
        Query q2 = QueryBuilder.build("type", "gift", QueryBuilder.Operator.EQUALS);
        Query q3 = QueryBuilder.build("successfullyDelivered", -1, QueryBuilder.Operator.EQUALS);
        Query q4 = QueryBuilder.build("successfullyDelivered", 0, QueryBuilder.Operator.EQUALS);
        Query q_1 = QueryBuilder.compoundOperator(q1, QueryBuilder.Operator.AND, q2);
        Query q_2 = QueryBuilder.compoundOperator(q3, QueryBuilder.Operator.OR, q4);
        Query q5 = QueryBuilder.compoundOperator(q_1, QueryBuilder.Operator.AND, q_2);

        // The call is asynchronous, and the callbacks below can arrive after the fragment has left
        // its activity. Each callback therefore checks getActivity() before posting UI work.
        storageService.findDocumentsByQuery(Configuration.dbName, Configuration.collectionName, q5, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                Storage storage = (Storage) response;
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());

                final ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();

                // If the fragment is no longer attached, these results are dropped and giftArray
                // keeps its previous contents.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both indicators are stopped, whichever trigger started the load: the
                            // swipe spinner for pull-to-refresh and the progress bar for the first
                            // load.
                            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            if (pbGiftLoading != null && pbGiftLoading.getVisibility() == View.VISIBLE) {
                                pbGiftLoading.setVisibility(View.GONE);
                            }
                            // The adapter's list is refilled here on the UI thread. Clearing first
                            // keeps repeated refreshes from duplicating entries.
                            giftArray.clear();

                            for (int i = 0; i < jsonDocList.size(); i++) {
                                System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                                System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                                System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                                System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                                // The storage document id is passed separately, so each Gift keeps
                                // the id of the document it came from.
                                parseJSON(jsonDocList.get(i).getJsonDoc(), jsonDocList.get(i).getDocId());
                            }
                            // A successful load only ever hides the empty-state text. It is made
                            // visible only in onException.
                            if (!giftArray.isEmpty() && txtNoGift.getVisibility() == View.VISIBLE) {
                                txtNoGift.setVisibility(View.GONE);
                            }
                            slideAdapter.notifyDataSetChanged();

                        }
                    });
                }
            }

            @Override
            public void onException(final Exception ex) {
                System.out.println("Exception Message" + ex.getMessage());
                // After a failure, the empty-state text appears only if no gifts are already
                // listed. Earlier results stay on screen, unless none is stored any more.
                if (getActivity() != null) {
                    // The cast below expects the failure to be an App42Exception, from which the
                    // app error code is read.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 2601: none of the user's gifts is stored any more, so the listed ones go.
                            if (((App42Exception) ex).getAppErrorCode() == 2601) {
                                giftArray.clear();
                                slideAdapter.notifyDataSetChanged();
                            }
                            if (giftArray.size() == 0) {
                                txtNoGift.setVisibility(View.VISIBLE);
                            }
                            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            if (pbGiftLoading != null && pbGiftLoading.getVisibility() == View.VISIBLE) {
                                pbGiftLoading.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds one Gift from a stored JSON document and appends it to giftArray, using top-level
     * fields plus the first entry of the "gifts" array. A missing key, a wrong value type, or an
     * empty "gifts" array raises JSONException, which is caught and printed. That document then
     * adds nothing, and the calling loop moves on to the next one.
     */
    private void parseJSON(String giftJSONObject, String giftID) {
        try {

            JSONObject rootObj = new JSONObject(giftJSONObject);

            JSONArray gifts = rootObj.getJSONArray("gifts");
            int successfullyDelivered = rootObj.getInt("successfullyDelivered");
            String buddyRelation = rootObj.getString("buddyRelation");
            String finalCharges = rootObj.getString("finalCharges");
            String transactionID = rootObj.getString("transactionID");
            String type = rootObj.getString("type");
            String dealDate = rootObj.getString("dealDate");
            String profile_img = rootObj.getString("profile_img");
            // This local username is read from the document and shadows the field used in the
            // query.
            String username = rootObj.getString("username");
            String approvalDate = rootObj.getString("approvalDate");
            String name = rootObj.getString("name");
            String deliveryDate = rootObj.getString("deliveryDate");
            int isRequestConfirmed = rootObj.getInt("isRequestConfirmed");
            // Only gifts[0] is read. Any further entries in the array are not turned into Gift
            // objects.
            String giftPrice = gifts.getJSONObject(0).getString("giftPrice");
            String giftName = gifts.getJSONObject(0).getString("giftName");
            String giftDesc = gifts.getJSONObject(0).getString("giftDesc");
            String giftType = gifts.getJSONObject(0).getString("giftType");
            String giftBringFromLoc = gifts.getJSONObject(0).getString("giftBringFromLoc");
            String giftExpectedDate = gifts.getJSONObject(0).getString("giftExpectedDate");
            String giftImgUrl = gifts.getJSONObject(0).getString("giftImgUrl");
            String giftDeliverByUserName = gifts.getJSONObject(0).getString("giftDeliverByUserName");
            String giftApprovalImg3 = gifts.getJSONObject(0).getString("giftApprovalImg3");
            String travelerTripID = gifts.getJSONObject(0).getString("travelerTripID");
            String giftApprovalImg2 = gifts.getJSONObject(0).getString("giftApprovalImg2");
            String giftApprovalImg1 = gifts.getJSONObject(0).getString("giftApprovalImg1");
            String tripLat = gifts.getJSONObject(0).getString("tripLat");
            String tripLng = gifts.getJSONObject(0).getString("tripLng");
            int giftApproved = gifts.getJSONObject(0).getInt("giftApproved");
            String giftApprovalDesc = gifts.getJSONObject(0).getString("giftApprovalDesc");
            String giftDeliverByName = gifts.getJSONObject(0).getString("giftDeliverByName");


            // The arguments are positional and mostly Strings, so their order must match the Gift
            // constructor exactly. A swapped pair would still compile but would fill the wrong
            // fields.
            giftArray.add(new Gift(giftID, successfullyDelivered, buddyRelation, finalCharges, transactionID, type, dealDate, profile_img, username, approvalDate, name, deliveryDate, isRequestConfirmed, giftPrice, giftName, giftDesc, giftType, giftBringFromLoc, giftExpectedDate, giftImgUrl, giftDeliverByUserName, giftApprovalImg3, travelerTripID, giftApprovalImg2, giftApprovalImg1, tripLat, tripLng, giftApproved, giftApprovalDesc, giftDeliverByName));

        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before setupData runs, because the query filters on this value.
        username = Pref.getString("USER_NAME");
    }

    @Override
    public void onPressYes(String inputText) {
        // DashBoard calls this through UpdateDataListener, and it triggers a full reload of the
        // list.
        setupData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and removed in onPause, so broadcasts trigger reloads
        // only while the fragment is resumed.
        refreshData();
    }

    public void refreshData() {
        // Any broadcast with the action "updateData" that reaches this activity's receivers starts
        // a full reload through setupData.
        IntentFilter mIntentFilter = new IntentFilter("updateData");
        // A new receiver is created on every resume. The field keeps only the newest one, which is
        // the one onPause unregisters.
        updateDpReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setupData();
            }
        };
        getActivity().registerReceiver(updateDpReciever, mIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (updateDpReciever != null) {
        try {
            // unregisterReceiver throws if the receiver is not registered. That exception is
            // ignored here so onPause always completes.
            getActivity().unregisterReceiver(updateDpReciever);
        } catch (Exception ex) {}
        }
    }
}
