/*
 * Lists the signed-in user's finished trips from the storage database and collection that
 * TripFragment also queries. onCreate reads the user name and onCreateView sets up the list around
 * tripHistoryModels. onActivityCreated then runs one asynchronous query for the user's trips whose
 * successfullyDelivered is 1. The success callback rebuilds the list through parseJSON on the UI
 * thread. The failure callback shows the empty-state text when nothing is loaded.
 */
package com.talrivel.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.adapters.TripHistoryAdapter;
import com.talrivel.beans.TripHistoryModel;
import com.talrivel.utils.Configuration;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.storage.Query;
import com.shephertz.app42.paas.sdk.android.storage.QueryBuilder;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.tramsun.libs.prefcompat.Pref;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.animators.FadeInUpAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripHistoryFragment extends Fragment {
    private RecyclerView tripHistoryList;
    private TripHistoryAdapter tripHistoryAdapter;
    private String username;
    /**
     * Passed to TripHistoryAdapter and refilled in place by the success callback.
     */
    ArrayList<TripHistoryModel> tripHistoryModels = new ArrayList<>();
    private TextView txtNoTrip;
    private ProgressBar pbTripLoading;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_trip_history, container, false);
        tripHistoryList = (RecyclerView) rootView.findViewById(R.id.tripHistoryList);
        txtNoTrip = (TextView) rootView.findViewById(R.id.txtNoTrip);
        pbTripLoading = (ProgressBar) rootView.findViewById(R.id.pbTripLoading);
        // The adapter is built on tripHistoryModels, which stays empty until the query returns.
        tripHistoryAdapter = new TripHistoryAdapter(getActivity(), tripHistoryModels);
        tripHistoryList.setLayoutManager(new LinearLayoutManager(getActivity()));
        tripHistoryList.setHasFixedSize(true);
        tripHistoryList.setItemAnimator(new FadeInUpAnimator(new OvershootInterpolator(1f)));
        AlphaInAnimationAdapter alphaAdapter = new AlphaInAnimationAdapter(tripHistoryAdapter);
        alphaAdapter.setFirstOnly(false);

        try {

            tripHistoryList.setAdapter(tripHistoryAdapter);
        } catch (Exception e) {
            System.out.print(e.getMessage().toString());
        }
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored user name used by setupData. It is read before the view is created.
        username = Pref.getString("USER_NAME");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The only data load for this screen, run once the activity exists.
        setupData();
    }

    private void setupData() {
        StorageService storageService = App42API.buildStorageService();
        // Matches this user's documents of type trip whose successfullyDelivered is 1, the value
        // TripFragment leaves out of its open list.
        Query q1 = QueryBuilder.build("username", username, QueryBuilder.Operator.EQUALS);
        Query q2 = QueryBuilder.build("type", "trip", QueryBuilder.Operator.EQUALS);
        Query q3 = QueryBuilder.build("successfullyDelivered", 1, QueryBuilder.Operator.EQUALS);
        Query query = QueryBuilder.compoundOperator(q1, QueryBuilder.Operator.AND, q2);
        // The query is built as (username AND type) AND q3.
        Query query1 = QueryBuilder.compoundOperator(query, QueryBuilder.Operator.AND, q3);
        storageService.findDocumentsByQuery(Configuration.dbName, Configuration.collectionName, query1, new App42CallBack() {
            public void onSuccess(Object response) {
                Storage storage = (Storage) response;
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());
                final ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter is refilled and notified only together with hiding the
                            // progress bar. That happens on the first successful result while this
                            // view exists.
                            if (pbTripLoading != null && pbTripLoading.getVisibility() == View.VISIBLE) {
                                pbTripLoading.setVisibility(View.GONE);
                                tripHistoryModels.clear();
                                for (int i = 0; i < jsonDocList.size(); i++) {
                                    System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                                    System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                                    System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                                    System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                                    String jsonDoc = jsonDocList.get(i).getJsonDoc();
                                    // The document's creation time is passed along as the trip's
                                    // created date. A document that fails to parse is skipped, and
                                    // later ones still load.
                                    parseJSON(jsonDoc, jsonDocList.get(i).getDocId(), jsonDocList.get(i).getCreatedAt());
                                }
                                tripHistoryAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }

            public void onException(Exception ex) {
                System.out.println("Exception Message" + ex.getMessage());
                // The size check runs before the switch to the UI thread. If rows are already
                // listed, the failure changes nothing on screen and the progress bar is left as it
                // is.
                if (tripHistoryModels.size() == 0) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtNoTrip.setVisibility(View.VISIBLE);
                                if (pbTripLoading.getVisibility() == View.VISIBLE)
                                    pbTripLoading.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Builds one TripHistoryModel from the first element of the trips array plus the document id
     * and creation time. A missing key or an empty array throws JSONException, so that document is
     * left out.
     */
    private void parseJSON(String json, String tripID, String tripCreatedDate) {
        try {
            JSONObject tripJSON = new JSONObject(json);
            JSONArray tripsArray = tripJSON.getJSONArray("trips");
            String fromPlace = tripsArray.getJSONObject(0).getString("fromPlace");
            String toPlace = tripsArray.getJSONObject(0).getString("toPlace");
            String fromDate = tripsArray.getJSONObject(0).getString("fromDate");
            String toDate = tripsArray.getJSONObject(0).getString("toDate");
            String deliveryGiftID = tripsArray.getJSONObject(0).getString("deliveryGiftID");
            tripHistoryModels.add(new TripHistoryModel(fromPlace, toPlace, fromDate, toDate, tripID, deliveryGiftID, tripCreatedDate));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
