/*
 * Shows the details of one gift and its trip, taken from JSON documents that MainApplication
 * holds. onCreate fetches the gift and trip document lists, and onCreateView binds the views.
 * onActivityCreated then passes each document to setUI or setTripUI, but only when both lists are
 * present; those methods parse the JSON and fill the text and image views. Every document writes
 * to the same views, so with several documents the last one decides what is shown. parseDate
 * rewrites the creation timestamps into a short month-day-year form.
 */
package com.talrivel.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.utils.MainApplication;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftHistoryDetailFragment extends Fragment {

    ImageView imgGiftDetail;
    private TextView txtGiftDetailName;
    private TextView txtGiftType, txtBringFrom, txtGiftDetailDesc;
    private BottomSheetBehavior<View> mBottomSheetBehavior;
    private TextView txtTripHistoryFromDate;
    private TextView txtTripHistoryFromPlace;
    private TextView txtTripHistoryToDate;
    private TextView txtTripHistoryToPlace;
    private TextView txtTripHistoryDesc, txtGiftPriceAmount, txtTripCreated;
    private MainApplication main;
    /**
     * Stays null until onCreate; a null here makes onActivityCreated skip filling both sections.
     */
    private ArrayList<Storage.JSONDocument> historyData = null;
    private ArrayList<Storage.JSONDocument> tripHistoryData = null;
    private String giftDeliverByUserName;

    public GiftHistoryDetailFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_gift_history_details, container, false);
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        main = MainApplication.getInstance();
        historyData = main.getHistoryData();
        tripHistoryData = main.getTripHistoryData();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If either list is missing, no section is filled, and the views keep the layout's
        // defaults.
        if(historyData != null && tripHistoryData != null)
        {
            setGiftData(historyData);
            setTripData(tripHistoryData);
        }
    }

    private void setGiftData(ArrayList<Storage.JSONDocument> historyData) {

        // There is no selection between documents: each one overwrites the same views, so the last
        // document in the list is the one displayed.
        for (int i = 0; i < historyData.size(); i++) {

            System.out.println("objectId is " + historyData.get(i).getDocId());
            System.out.println("CreatedAt is " + historyData.get(i).getCreatedAt());
            System.out.println("UpdatedAtis " + historyData.get(i).getUpdatedAt());
            System.out.println("Jsondoc is " + historyData.get(i).getJsonDoc());
            setUI(historyData.get(i).getJsonDoc(), historyData.get(i).getCreatedAt());
        }
    }

    private void setTripData(ArrayList<Storage.JSONDocument> historyData)
    {
        for (int i = 0; i < historyData.size(); i++) {

            System.out.println("objectId is " + historyData.get(i).getDocId());
            System.out.println("CreatedAt is " + historyData.get(i).getCreatedAt());
            System.out.println("UpdatedAtis " + historyData.get(i).getUpdatedAt());
            System.out.println("Jsondoc is " + historyData.get(i).getJsonDoc());

            setTripUI(historyData.get(i).getJsonDoc(),
                    historyData.get(i).getCreatedAt());
        }
    }

    private void initViews(View rootView) {

        txtTripHistoryFromPlace = (TextView) rootView.findViewById(R.id.txtTripHistoryFromPlace);
        txtGiftPriceAmount = (TextView) rootView.findViewById(R.id.txtGiftPriceAmount);
        txtTripHistoryFromDate = (TextView) rootView.findViewById(R.id.txtTripHistoryFromDate);
        txtTripHistoryToPlace = (TextView) rootView.findViewById(R.id.txtTripHistoryToPlace);
        txtTripHistoryToDate = (TextView) rootView.findViewById(R.id.txtTriphistoryToDate);
        txtTripCreated = (TextView) rootView.findViewById(R.id.txtTripCreated);
        txtTripHistoryDesc = (TextView) rootView.findViewById(R.id.txtTripHistoryDesc);

        txtGiftDetailName = (TextView) rootView.findViewById(R.id.txtGiftDetailName);
        txtGiftType = (TextView) rootView.findViewById(R.id.txtGiftType);
        txtBringFrom = (TextView) rootView.findViewById(R.id.txtBringFrom);
        txtGiftDetailDesc = (TextView) rootView.findViewById(R.id.txtGiftDetailDesc);
        imgGiftDetail = (ImageView) rootView.findViewById(R.id.imgGiftDetail);
    }

    private void setTripUI(final String jsonDoc, final String dateCreated){
        // Called from onActivityCreated on the main thread, so runOnUiThread runs the block at
        // once, before the next document is handled.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Only the first element of "trips" is read. Every key is fetched before any
                    // view is set, so one missing key throws JSONException, and that document then
                    // changes nothing.
                    JSONArray tripArray = new JSONObject(jsonDoc).getJSONArray("trips");
                    final String fromPlace = tripArray.getJSONObject(0).getString("fromPlace");
                    final String desc = tripArray.getJSONObject(0).getString("desc");
                    final String toPlace = tripArray.getJSONObject(0).getString("toPlace");
                    final String fromDate = tripArray.getJSONObject(0).getString("fromDate");
                    final String toDate = tripArray.getJSONObject(0).getString("toDate");

                    txtTripHistoryFromDate.setText(fromDate);
                    txtTripHistoryToPlace.setText(toPlace);
                    txtTripHistoryFromPlace.setText(fromPlace);
                    txtTripHistoryToDate.setText(toDate);
                    txtTripHistoryDesc.setText(desc);
                    // The trip's created label comes from the document's creation time, not from
                    // any field inside the JSON.
                    txtTripCreated.setText(parseDate(dateCreated));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setUI(final String jsonDoc, final String dateCreated) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the first element of "gifts" is read. A missing key throws before any
                    // view is touched, so a partial document leaves the previous values in place.
                    JSONArray giftArray = new JSONObject(jsonDoc).getJSONArray("gifts");
                    String giftname = giftArray.getJSONObject(0).getString("giftName");
                    String giftDesc = giftArray.getJSONObject(0).getString("giftDesc");
                    String giftPrice = giftArray.getJSONObject(0).getString("giftPrice");
                    String giftType = giftArray.getJSONObject(0).getString("giftType");
                    String giftImgUrl = giftArray.getJSONObject(0).getString("giftImgUrl");
                    String giftBringFromLoc = giftArray.getJSONObject(0).getString("giftBringFromLoc");
                    // Kept in a field rather than a local so that it outlives this block.
                    giftDeliverByUserName = giftArray.getJSONObject(0).getString("giftDeliverByUserName");


                    txtGiftDetailName.setText(giftname);
                    txtGiftDetailDesc.setText(giftDesc);
                    // The price string is parsed as a float and printed with two decimals after
                    // the usd2 prefix, so "12.5" becomes the prefix plus "12.50".
                    txtGiftPriceAmount.setText(getActivity().getResources().getString(R.string.usd2)+ String.format("%.2f", Float.parseFloat(giftPrice)));
                    txtGiftType.setText(giftType);
                    txtBringFrom.setText(giftBringFromLoc);

                    try {
                        // Loads the gift image cropped to 500 by 500, showing blankgift while it
                        // loads. If building the request throws, the catch shows the bundled
                        // blankgift image instead.
                        Picasso.with(getActivity())
                                .load(giftImgUrl)
                                .placeholder(R.drawable.blankgift)
                                .centerCrop()
                                .resize(500, 500)
                                .into(imgGiftDetail);

                    } catch (Exception e) {

                        Picasso.with(getActivity())
                                .load(R.drawable.blankgift)
                                .placeholder(R.drawable.user)
                                .centerCrop()
                                .resize(500, 500)
                                .into(imgGiftDetail);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads a timestamp with milliseconds, in which the trailing Z is matched as a literal letter,
     * so the time is taken in the device's default zone. It returns month-day-two-digit-year. Any
     * text that does not match the pattern is returned unchanged.
     */
    private String parseDate(String dateCreated) {

        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date date = null;
        try {
            date = form.parse(dateCreated);
        } catch (ParseException e) {
            e.printStackTrace();
            return dateCreated;
        }
        SimpleDateFormat postFormater = new SimpleDateFormat("MM-dd-yy");

        return postFormater.format(date);
    }
}
