/*
 * Shows the current user's delivered gifts in an animated list, loaded from App42 storage.
 * onCreate reads the user name from preferences, onCreateView builds the list around a shared
 * ArrayList, and onActivityCreated starts the query. The query callback refills that same list
 * through parseJSON, then on the UI thread hides the spinner and refreshes the adapter. If the
 * query fails while nothing is loaded, it shows the empty-state text instead. The order matters:
 * the user name must be read, and the adapter built, before the query runs and its callback
 * touches them.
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
import com.talrivel.adapters.GiftHistoryAdapter;
import com.talrivel.beans.GiftHistoryModel;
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

public class GiftHistoryFragment extends Fragment {

    private String username;
    private RecyclerView giftHistoryList;
    private TextView txtNoGift;
    private GiftHistoryAdapter giftHistoryAdapter;
    /**
     * This one list instance is handed to the adapter and refilled by the callback. It is cleared
     * and appended to in place, never replaced, so the adapter keeps showing the current rows.
     */
    private ArrayList<GiftHistoryModel> giftHistoryArray = new ArrayList<>();
    ProgressBar pbGiftLoading;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gift_history, container, false);
        giftHistoryList = (RecyclerView) view.findViewById(R.id.giftHistoryList);
        txtNoGift = (TextView) view.findViewById(R.id.txtNoGift);
        pbGiftLoading = (ProgressBar) view.findViewById(R.id.pbGiftLoading);
        // The adapter wraps giftHistoryArray directly, so rows added later by parseJSON appear
        // once the adapter is notified.
        giftHistoryAdapter = new GiftHistoryAdapter(getActivity(), giftHistoryArray);
        giftHistoryList.setLayoutManager(new LinearLayoutManager(getActivity()));
        giftHistoryList.setHasFixedSize(true);
        // New rows fade up with a slight overshoot when the item animator runs.
        giftHistoryList.setItemAnimator(new FadeInUpAnimator(new OvershootInterpolator(1f)));
        AlphaInAnimationAdapter alphaAdapter = new AlphaInAnimationAdapter(giftHistoryAdapter);
        // With setFirstOnly(false), rows fade in every time they are bound, not only on their
        // first appearance.
        alphaAdapter.setFirstOnly(false);
        try {
            giftHistoryList.setAdapter(alphaAdapter);
        } catch (Exception e) {
            System.out.print(e.getMessage().toString());
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so the views and adapter already exist when
        // the query's callback uses them.
        setupData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name is read here, before onActivityCreated runs setupData, because the query
        // filters on it.
        username = Pref.getString("USER_NAME");
    }

    private void setupData() {

        StorageService storageService = App42API.buildStorageService();
        // Delivered gifts of the current user
        Query q1 = QueryBuilder.build("username", username, QueryBuilder.Operator.EQUALS);
        Query q2 = QueryBuilder.build("type", "gift", QueryBuilder.Operator.EQUALS);
        // The delivered flag is matched as the integer 1, not as a boolean or a string.
        Query q3 = QueryBuilder.build("successfullyDelivered", 1, QueryBuilder.Operator.EQUALS);
        Query query = QueryBuilder.compoundOperator(q1, QueryBuilder.Operator.AND, q2);
        // The three equality tests are nested as (username AND type) AND delivered, so a document
        // must pass all three to be returned.
        Query query1 = QueryBuilder.compoundOperator(query, QueryBuilder.Operator.AND, q3);
        storageService.findDocumentsByQuery(Configuration.dbName, Configuration.collectionName, query1,
                new App42CallBack() {
                    @Override
                    public void onSuccess(Object o) {
                        Storage storage = (Storage) o;
                        System.out.println("dbName is " + storage.getDbName());
                        System.out.println("collection Name is " + storage.getCollectionName());
                        ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                        // The list is cleared before refilling, so a repeated query replaces the
                        // rows instead of duplicating them.
                        giftHistoryArray.clear();
                        for (int i = 0; i < jsonDocList.size(); i++) {
                            System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                            System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                            System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                            System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());

                            // Each document adds at most one row. A document that fails to parse
                            // adds nothing, and the loop goes on to the next one.
                            parseJSON(jsonDocList.get(i).getJsonDoc(),
                                    jsonDocList.get(i).getDocId(), jsonDocList.get(i)
                                            .getCreatedAt());

                        }
                        // The callback can arrive after the fragment has detached. In that case
                        // getActivity() is null and the UI step is skipped, although the list has
                        // already been filled.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (pbGiftLoading != null) {

                                        // The adapter is notified only on the call that finds the
                                        // spinner still visible, which is the same call that hides
                                        // it.
                                        if (pbGiftLoading.getVisibility() == View.VISIBLE) {
                                            pbGiftLoading.setVisibility(View.GONE);
                                            giftHistoryAdapter.notifyDataSetChanged();
                                        }


                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        System.out.println("Exception Message" + e.getMessage());
                                // The empty-state text is shown only when no rows were loaded and
                                // the fragment is still attached. Rows kept from an earlier load
                                // stay on screen after a failure.
                                if (giftHistoryArray.size() == 0 && getActivity() != null) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtNoGift.setVisibility(View.VISIBLE);
                                            if (pbGiftLoading != null) {

                                                if (pbGiftLoading.getVisibility() == View.VISIBLE) {
                                                    pbGiftLoading.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    });
                                }
                    }
                });
    }

    /**
     * Builds one GiftHistoryModel from the first entry of the document's "gifts" array plus the
     * top-level "deliveryDate". For example, {"deliveryDate":"d","gifts":[{...}]} yields one row.
     * Any missing key or an empty array throws JSONException, which is caught and printed, so the
     * document adds nothing.
     */
    private void parseJSON(String jsonDoc, String docId, String createdAt) {

        try {
            JSONObject jsonObj = new JSONObject(jsonDoc);
            JSONArray jsonArray = jsonObj.getJSONArray("gifts");
            String giftName = jsonArray.getJSONObject(0).getString("giftName");
            String giftDesc = jsonArray.getJSONObject(0).getString("giftDesc");
            String giftBringFromLoc = jsonArray.getJSONObject(0).getString("giftBringFromLoc");
            String giftDeliverByUserName = jsonArray.getJSONObject(0).getString("giftDeliverByUserName");
            String travelerTripID = jsonArray.getJSONObject(0).getString("travelerTripID");
            String giftExpectedDate = jsonArray.getJSONObject(0).getString("giftExpectedDate");
            String giftImgUrl = jsonArray.getJSONObject(0).getString("giftImgUrl");
            String giftDeliverDate = jsonObj.getString("deliveryDate");
            String giftPrice = jsonArray.getJSONObject(0).getString("giftPrice");

            // The constructor's argument order is image URL, deliverer, name, delivery date,
            // creation time, document id, trip id.
            GiftHistoryModel historyModel = new GiftHistoryModel(giftImgUrl, giftDeliverByUserName, giftName, giftDeliverDate, createdAt, docId, travelerTripID);
            giftHistoryArray.add(historyModel);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
