/*
 * Shows the signed-in user's open trips, read as JSON documents from an App42 storage collection,
 * in a swipe-to-refresh list. onCreate reads the user name and onCreateView builds the list around
 * tripModels. setupData queries the storage service asynchronously; its callback moves to the UI
 * thread, rebuilds tripModels through parseJSON and notifies the slide-in wrapper. setupData runs
 * when the activity is first created, on each swipe and on each updateTripData broadcast; onResume
 * registers that broadcast's receiver and onPause removes it. A failure keeps the rows already
 * listed, except for one error code, and shows the empty-state text when nothing is listed.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.adapters.UserTripAdapter;
import com.talrivel.beans.TripModel;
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

public class TripFragment extends Fragment {
    private RecyclerView tripList;
    private SlideInRightAnimationAdapter slideAdapter;
    private UserTripAdapter userTripAdapter;
    private String username;
    private MainApplication main;
    private TextView txtNoTrip;
    /**
     * Replaced by a new receiver on every onResume. onPause unregisters the current one but leaves
     * the field set.
     */
    private BroadcastReceiver updateDataReciever;
    private ProgressBar pbTripLoading;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Cleared and refilled in place by the success callback, so loaded rows reach the adapter
     * without a new list being created.
     */
    private ArrayList<TripModel> tripModels = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_trip, container, false);
        tripList = (RecyclerView) rootView.findViewById(R.id.rcTripList);
        txtNoTrip = (TextView) rootView.findViewById(R.id.txtNoTrip);
        pbTripLoading = (ProgressBar) rootView.findViewById(R.id.pbTripLoading);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshTrips);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorAccent, R.color.colorAccent);

        main = MainApplication.getInstance();
        // The adapter gets the same tripModels instance that setupData later refills.
        userTripAdapter = new UserTripAdapter(getActivity(),tripModels);
        tripList.setLayoutManager(new LinearLayoutManager(getActivity()));
        tripList.setHasFixedSize(true);
        tripList.setItemAnimator(new SlideInUpAnimator(new OvershootInterpolator(1f)));

        slideAdapter = new SlideInRightAnimationAdapter(userTripAdapter);
        // false animates items each time they are bound, not only the first time.
        slideAdapter.setFirstOnly(false);

        try {

            tripList.setAdapter(slideAdapter);
        } catch (Exception e) {
            System.out.print(e.getMessage().toString());
        }
        // Pull-to-refresh reuses setupData, and both callbacks stop the refresh spinner.
        registerEvents();
        return rootView;
    }

    private void registerEvents(){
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
        // Initial load. It runs after the view exists, so the callbacks can reach the list views.
        setupData();
    }

    private void setupData() {
        StorageService storageService = App42API.buildStorageService();
        Log.d("usersname", username);
        // The query matches this user's documents of type trip whose successfullyDelivered is -1
        // or 0. Documents with the value 1 are listed by TripHistoryFragment instead.
        Query q1 = QueryBuilder.build("username", username, QueryBuilder.Operator.EQUALS);
        Query q2 = QueryBuilder.build("type", "trip", QueryBuilder.Operator.EQUALS);
        Query q3 = QueryBuilder.build("successfullyDelivered", -1, QueryBuilder.Operator.EQUALS);
        Query q4 = QueryBuilder.build("successfullyDelivered", 0, QueryBuilder.Operator.EQUALS);
        Query query = QueryBuilder.compoundOperator(q1, QueryBuilder.Operator.AND, q2);
        Query query1 = QueryBuilder.compoundOperator(q3, QueryBuilder.Operator.OR, q4);
        // The query is built as (username AND type) AND (q3 OR q4). For example, a trip of this
        // user with successfullyDelivered 0 matches, and one with 1 does not.
        Query query2 = QueryBuilder.compoundOperator(query, QueryBuilder.Operator.AND, query1);
        // The call returns at once and the results arrive later in the callback. Every view change
        // is therefore posted with runOnUiThread.
        storageService.findDocumentsByQuery(Configuration.dbName, Configuration.collectionName, query2, new App42CallBack() {
            @Override
            public void onSuccess(Object o) {
                Storage storage = (Storage) o;
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());
                final ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                // A null activity means the fragment is detached. The result is then dropped and
                // the list keeps its old rows.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mSwipeRefreshLayout !=null && mSwipeRefreshLayout.isRefreshing()) { mSwipeRefreshLayout.setRefreshing(false); }
                                if(pbTripLoading!=null && pbTripLoading.getVisibility() == View.VISIBLE){pbTripLoading.setVisibility(View.GONE);}
                                // The list is cleared only on success, here on the UI thread, so
                                // after a failed query the trips loaded earlier stay listed.
                                tripModels.clear();
                                for (int i = 0; i < jsonDocList.size(); i++) {
                                    System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                                    System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                                    System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                                    System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                                    String jsonDoc = jsonDocList.get(i).getJsonDoc();
                                    // Each document yields at most one TripModel. A document that
                                    // fails to parse is skipped, and the rest still load.
                                    parseJSON(jsonDoc, jsonDocList.get(i).getDocId());
                                }
                                // An empty result does not make txtNoTrip visible here; the text
                                // keeps whatever state it had.
                                if(!tripModels.isEmpty() && txtNoTrip.getVisibility()==View.VISIBLE){txtNoTrip.setVisibility(View.GONE);}
                                slideAdapter.notifyDataSetChanged();
                            }catch (Exception ex){}
                        }
                    });
                }
            }

            @Override
            public void onException(final Exception e) {
                System.out.println("Exception Message" + e.getMessage());
                // The empty-state text is shown only when nothing has been loaded yet. If trips
                // are already listed, they stay (unless none is stored any more) and only the
                // loading indicators stop.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 2601: none of the user's trips is stored any more, so the listed ones go.
                            if (((App42Exception) e).getAppErrorCode() == 2601) {
                                tripModels.clear();
                                slideAdapter.notifyDataSetChanged();
                            }
                            // This check runs after the possible clear above, so the 2601 case
                            // always ends with the empty-state text showing.
                            if (tripModels.size() == 0) {
                                txtNoTrip.setVisibility(View.VISIBLE);
                            }
                            if (mSwipeRefreshLayout !=null && mSwipeRefreshLayout.isRefreshing()) { mSwipeRefreshLayout.setRefreshing(false); }
                            if (pbTripLoading.getVisibility() == View.VISIBLE)
                                pbTripLoading.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the top-level fields and the first entry of the trips array into one TripModel,
     * appended to tripModels, with tripID set to the storage document id. A missing key, a wrong
     * type or an empty trips array throws JSONException, and that document then adds nothing.
     * Entries after the first in trips are ignored.
     */
    private void parseJSON(String json, String tripID) {
        try {
            JSONObject tripJSON = new JSONObject(json);
            // This local username shadows the field and is read from the document, not from the
            // preference.
            String username = tripJSON.getString("username");
            String name = tripJSON.getString("name");
            int isRequestConfirmed = tripJSON.getInt("isRequestConfirmed");
            String approvalDate = tripJSON.getString("approvalDate");
            int successfullyDelivered = tripJSON.getInt("successfullyDelivered");
            String deliveryDate = tripJSON.getString("deliveryDate");
            String type = tripJSON.getString("type");
            String dealDate = tripJSON.getString("dealDate");
            String profile_img = tripJSON.getString("profile_img");
            JSONArray tripsArray = tripJSON.getJSONArray("trips");
            String desc = tripsArray.getJSONObject(0).getString("desc");
            String toPlace = tripsArray.getJSONObject(0).getString("toPlace");
            String fromPlace = tripsArray.getJSONObject(0).getString("fromPlace");
            String fromDate = tripsArray.getJSONObject(0).getString("fromDate");
            String toDate = tripsArray.getJSONObject(0).getString("toDate");
            String giftDeliverOfUserName = tripsArray.getJSONObject(0).getString("giftDeliverOfUserName");
            String giftDeliverOfName = tripsArray.getJSONObject(0).getString("giftDeliverOfName");
            String deliveryGiftID = tripsArray.getJSONObject(0).getString("deliveryGiftID");
            tripModels.add(new TripModel(desc, username, name, isRequestConfirmed, approvalDate, successfullyDelivered, deliveryDate, type, dealDate, profile_img, toPlace, fromPlace, fromDate, toDate, giftDeliverOfUserName, giftDeliverOfName, deliveryGiftID, tripID));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before onCreateView and onActivityCreated, so setupData has the stored value for
        // its query.
        username = Pref.getString("USER_NAME");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (updateDataReciever != null){
            // Exceptions are swallowed, so a receiver that is not registered at this point does
            // not crash the pause.
            try {
                getActivity().unregisterReceiver(updateDataReciever);
            }catch(Exception ex){

            }
        }
    }

    public void refreshData(){
        // Each updateTripData broadcast triggers a full reload through setupData.
        IntentFilter mIntentFilter = new IntentFilter("updateTripData");
        updateDataReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setupData();
            }
        };
        getActivity().registerReceiver(updateDataReciever, mIntentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and paired with the unregister in onPause.
        refreshData();
    }
}
