/*
 * Shows the fee breakdown of a stored gift transaction, reading the history records that
 * MainApplication holds. onCreate takes the list, and onCreateView binds the text views and
 * applies one custom font. onActivityCreated then passes each record to setUI, which parses its
 * JSON and fills the same views. Souvenir gifts get percentage fees computed from the gift price
 * plus an extra gift-value row, while other gift types show fixed fees. Because each record writes
 * over the same views, the last record in the list is what stays on screen.
 */
package com.talrivel.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.utils.MainApplication;
import com.shephertz.app42.paas.sdk.android.storage.Storage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTransactionHistoryFragment extends Fragment {

    private TextView txtServicelable,txtTalrivelFee,txtTravelerFee,txtTalrivelServiceFee;
    private TextView txtTotalTransaction,txtTalrivelFeeLable,txtTravelerFeeLable,txtNetTotallable,txtGiftValue,txtGiftValuelable,txtGiftTypelable,txtGiftType;
    private MainApplication main;
    private Typeface tf;
    /**
     * Taken from MainApplication in onCreate. It must be non-null by onActivityCreated, where
     * setData calls size on it. An empty list leaves the layout's default texts.
     */
    private ArrayList<Storage.JSONDocument> historyData;
    private LinearLayout linearLayoutGiftValue;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_transactions, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        txtServicelable= (TextView) rootView.findViewById(R.id.txtServicelable);
        txtTalrivelFee= (TextView) rootView.findViewById(R.id.txtTalrivelFee);
        txtTravelerFee= (TextView) rootView.findViewById(R.id.txtTravelerFee);
        txtTalrivelServiceFee= (TextView) rootView.findViewById(R.id.txtTalrivelServiceFee);
        txtTotalTransaction= (TextView) rootView.findViewById(R.id.txtTotalTransaction);
        txtTalrivelFeeLable= (TextView) rootView.findViewById(R.id.txtTalrivelFeeLable);
        txtTravelerFeeLable= (TextView) rootView.findViewById(R.id.txtTravelerFeeLable);
        txtNetTotallable= (TextView) rootView.findViewById(R.id.txtNetTotallable);
        txtGiftValue= (TextView) rootView.findViewById(R.id.txtGiftValue);
        txtGiftValuelable=(TextView) rootView.findViewById(R.id.txtGiftValuelable);
        txtGiftTypelable=(TextView) rootView.findViewById(R.id.txtGiftTypelable);
        txtGiftType=(TextView) rootView.findViewById(R.id.txtGiftType);
        linearLayoutGiftValue= (LinearLayout) rootView.findViewById(R.id.linearLayoutGiftValue);
        // Hidden until a Souvenir record is shown. setUI makes it visible, and no later record
        // hides it again.
        linearLayoutGiftValue.setVisibility(View.GONE);
        // Loaded once and reused for every label, including the gift-value label that setUI sets
        // later.
        tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/monstaer.ttf");
        txtTalrivelFee.setTypeface(tf);
        txtTotalTransaction.setTypeface(tf);
        txtTalrivelFeeLable.setTypeface(tf);
        txtTravelerFee.setTypeface(tf);
        txtTravelerFeeLable.setTypeface(tf);
        txtTalrivelServiceFee.setTypeface(tf);
        txtServicelable.setTypeface(tf);
        txtNetTotallable.setTypeface(tf);
        txtGiftValue.setTypeface(tf);
        txtGiftTypelable.setTypeface(tf);
        txtGiftType.setTypeface(tf);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        main=MainApplication.getInstance();
        historyData=main.getHistoryData();

    }

    /**
     * Data is set here, after onCreateView, so every view field is bound before setUI writes to
     * it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setData(historyData);
    }

    private void setData(ArrayList<Storage.JSONDocument> historyData) {

        // Records are applied in list order, and each call overwrites the previous record's texts.
        for(int i=0;i<historyData.size();i++)
        {
            System.out.println("objectId is "+ historyData.get(i).getDocId());
            System.out.println("CreatedAt is "+ historyData.get(i).getCreatedAt());
            System.out.println("UpdatedAtis "+historyData.get(i).getUpdatedAt());
            System.out.println("Jsondoc is "+historyData.get(i).getJsonDoc());
            setUI(historyData.get(i).getJsonDoc(),historyData.get(i).getCreatedAt());
        }
    }

    private void setUI(final String jsonDoc,String createdAt){

        // onActivityCreated already runs on the UI thread, where runOnUiThread runs the block at
        // once. Records are therefore applied in order before setData returns.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject giftData=new JSONObject(jsonDoc);
                    // Only the first entry of the gifts array is read. An empty array makes
                    // getJSONObject throw a JSONException, which is caught below.
                    JSONArray giftArray=giftData.getJSONArray("gifts");
                    String giftPrice=giftArray.getJSONObject(0).getString("giftPrice");
                    String giftType=giftArray.getJSONObject(0).getString("giftType");
                    // finalCharges is stored as a string and parsed with Double.parseDouble in
                    // both branches.
                    String finalCharges=giftData.getString("finalCharges");
                    double finalTotal;

                    // The match is exact and case-sensitive, so any other type, including a
                    // different casing, takes the fixed-fee branch.
                    if(giftType.equals("Souvenir")){
                        txtGiftValuelable.setTypeface(tf);
                        txtGiftValue.setTypeface(tf);

                         // With giftPrice "100", talrivelFee is 15.00 and travelerFee is 19.00.
                         // With finalCharges "120", finalTotal = 120 + 15 + 1 = 136.00.
                         // travelerFee is displayed but not added to the total.
                         double talrivelFee=calculateCommision(giftPrice,0.15f,"TALRIVEL");
                         double travelerFee=calculateCommision(giftPrice,0.19f,"TRAVELER");
                        // The added 1 is a flat amount on top of the charges and the percentage
                        // fee.
                        finalTotal= Double.parseDouble(finalCharges)+talrivelFee+1;

                        Log.d("finalCharges",""+finalCharges);
                        Log.d("talrivelFee",""+talrivelFee);
                        Log.d("travelerFee",""+travelerFee);
                        Log.d("finalTotal",""+finalTotal);


                        txtGiftType.setText(giftType);
                        txtGiftValue.setText(getActivity().getResources().getString(R.string.usd) + String.format("%.2f",Float.parseFloat(giftPrice)));
                        txtTalrivelFeeLable.setText(getActivity().getResources().getString(R.string.talrivel_Fee));
                        txtTravelerFeeLable.setText(getActivity().getResources().getString(R.string.talrivelTraveler_Fee));
                        // Each double goes through String.valueOf and Float.parseFloat before
                        // formatting, so it is shown at float precision, rounded to two decimals.
                        txtTotalTransaction.setText(getActivity().getResources().getString(R.string.usd) + String.format("%.2f", Float.parseFloat(String.valueOf(finalTotal))));
                        txtTalrivelFee.setText(getActivity().getResources().getString(R.string.usd) + String.format("%.2f", Float.parseFloat(String.valueOf(talrivelFee))));
                        txtTravelerFee.setText(getActivity().getResources().getString(R.string.usd) + String.format("%.2f", Float.parseFloat(String.valueOf(travelerFee))));
                        if(linearLayoutGiftValue.getVisibility()==View.GONE)
                        linearLayoutGiftValue.setVisibility(View.VISIBLE);
                    }

                    else {
                        // With finalCharges "120", finalTotal is 120 + 1 + 49 = 170.00. The 49
                        // matches the fee shown below, while the 100 shown as the traveler fee is
                        // not part of the total.
                        finalTotal= Double.parseDouble(finalCharges)+1+49;
                        txtGiftType.setText(giftType);
                        txtTalrivelFeeLable.setText(getActivity().getResources().getString(R.string.talrivel_fee));
                        txtTravelerFeeLable.setText(getActivity().getResources().getString(R.string.traveler_fee));
                        txtTotalTransaction.setText(getActivity().getResources().getString(R.string.usd) + String.format("%.2f", Float.parseFloat(String.valueOf(finalTotal))));
                        txtTalrivelFee.setText(getActivity().getResources().getString(R.string.usd) + String.format("%.2f", Float.parseFloat("49")));
                        txtTravelerFee.setText(getActivity().getResources().getString(R.string.usd) + String.format("%.2f", Float.parseFloat("100")));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * The 'Z' is matched as a literal, so the time is read in the device's default time zone
     * rather than UTC. Input that does not match is returned as it came.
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
        // The output keeps only the date, as a two-digit month, day and year.
        SimpleDateFormat postFormater = new SimpleDateFormat("MM-dd-yy");
        return postFormater.format(date);
    }

    // Returns the share of giftPrice that the given commission rate adds on top of it
    private double calculateCommision(String giftPrice, float commisionValue, String type) {
        float initialPrice;
        double commision=0;

        // Both recognized types use the same formula, price plus price times rate, minus price,
        // computed in float. Any other type returns 0. With giftPrice "100" and rate 0.19f,
        // initialPrice is about 119 and the result is about 19.
        if(type.equals("TALRIVEL")) {
            initialPrice = Float.parseFloat(giftPrice) + (Float.parseFloat(giftPrice) * commisionValue);
             commision=initialPrice-Float.parseFloat(giftPrice);
        }
        else if(type.equals("TRAVELER")) {
            initialPrice = Float.parseFloat(giftPrice) + (Float.parseFloat(giftPrice) * commisionValue);
            commision=initialPrice-Float.parseFloat(giftPrice);
        }
        return commision;
        }
}
