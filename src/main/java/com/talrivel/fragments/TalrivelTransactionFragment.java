/*
 * Shows transaction dates from the history documents held by the application-wide MainApplication
 * instance. onCreate takes the shared list, and onActivityCreated passes it to setData if it is
 * non-empty. Each document's JSON fills the deal, delivery and approval date views, and its
 * creation time, reformatted by parseDate, fills the created view. Every document writes to the
 * same four views, so only the last one in the list stays visible.
 */
package com.talrivel.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.utils.MainApplication;
import com.shephertz.app42.paas.sdk.android.storage.Storage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TalrivelTransactionFragment extends Fragment {
    private TextView txtDealdate;
    private TextView txtdeliveryDate;
    private TextView txtApprovalDate;
    private TextView txtDateCreated;
    MainApplication main;
    /**
     * Replaced in onCreate by the shared list from MainApplication, which may be null;
     * onActivityCreated checks for that before use.
     */
    ArrayList<Storage.JSONDocument> historyData = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_talrivel_transactions, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        txtDealdate = (TextView) rootView.findViewById(R.id.txtDealdate);
        txtdeliveryDate = (TextView) rootView.findViewById(R.id.txtdeliveryDate);
        txtDateCreated = (TextView) rootView.findViewById(R.id.txtDateCreated);
        txtApprovalDate = (TextView) rootView.findViewById(R.id.txtApprovalDate);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        main = MainApplication.getInstance();
        historyData = main.getHistoryData();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (historyData != null && historyData.size() != 0) {
            setData(historyData);
        }
    }

    /**
     * Each entry is logged and then applied to the same views, so every later document overwrites
     * the one before.
     */
    private void setData(ArrayList<Storage.JSONDocument> historyData) {
        for (int i = 0; i < historyData.size(); i++) {
            System.out.println("objectId is " + historyData.get(i).getDocId());
            System.out.println("CreatedAt is " + historyData.get(i).getCreatedAt());
            System.out.println("UpdatedAtis " + historyData.get(i).getUpdatedAt());
            System.out.println("Jsondoc is " + historyData.get(i).getJsonDoc());
            setUI(historyData.get(i).getJsonDoc(), historyData.get(i).getCreatedAt());
        }
    }

    private void setUI(final String jsonDoc, final String createdAt) {

        // Needs the fragment to be attached, since getActivity is called without a null check.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject giftData = new JSONObject(jsonDoc);
                    // The value is thrown away, but the call throws JSONException when "gifts" is
                    // missing or empty, which leaves all four views unchanged.
                    giftData.getJSONArray("gifts")
                            .getJSONObject(0).getString("giftPrice");

                    // getString throws if any of these keys is missing, so a document lacking one
                    // updates no view at all.
                    String deliveryDate = giftData.getString("deliveryDate");
                    String approvalDate = giftData.getString("approvalDate");
                    String dealDate = giftData.getString("dealDate");

                    txtDealdate.setText(dealDate);
                    txtdeliveryDate.setText(deliveryDate);
                    txtApprovalDate.setText(approvalDate);
                    txtDateCreated.setText(parseDate(createdAt));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Parses the creation time, with the trailing Z matched as a literal letter, and rewrites it
     * as month-day with a two-digit year; if parsing fails, the input string is returned
     * unchanged.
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
