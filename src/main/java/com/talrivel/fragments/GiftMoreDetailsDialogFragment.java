/*
 * Fetches one gift document by id from App42 storage and shows its name, description, price, type
 * and image in a frameless, dimmed dialog. The id arrives as the "GIFT_ID" argument, which
 * onCreate reads. onActivityCreated then calls getDetailsData, whose callback passes each returned
 * document to setUI. setUI parses the document on the UI thread and swaps the progress layout for
 * the details layout. onCreateView binds the views before onActivityCreated runs, so they exist
 * when the result is applied.
 */
package com.talrivel.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.utils.Configuration;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftMoreDetailsDialogFragment extends DialogFragment {

    TextView txtGiftMoreDetailName, txtGiftMoreDesc, txtGiftMorePrice, txtGiftMoreType;
    private ImageView imgGiftMoreImg;
    private LinearLayout layoutProgress, detailsLayout;
    private ProgressBar progressBar5;
    /**
     * The gift fields are overwritten by each setUI run from the first entry of the "gifts" array.
     */
    private String ID, giftname, giftDesc, giftPrice, giftType, giftImgUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_giftmoredesc, container);
        txtGiftMoreDetailName = (TextView) root.findViewById(R.id.txtGiftMoreDetailName);
        txtGiftMoreDesc = (TextView) root.findViewById(R.id.txtGiftMoreDesc);
        txtGiftMorePrice = (TextView) root.findViewById(R.id.txtGiftMorePrice);
        txtGiftMoreType = (TextView) root.findViewById(R.id.txtGiftMoreType);
        imgGiftMoreImg = (ImageView) root.findViewById(R.id.imgGiftMoreImg);
        progressBar5 = (ProgressBar) root.findViewById(R.id.progressBar5);
        layoutProgress = (LinearLayout) root.findViewById(R.id.layoutProgress);
        detailsLayout = (LinearLayout) root.findViewById(R.id.detailsLayout);
        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME draws the dialog without the platform's frame, using the app's dialog
        // theme for the window.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
        // The fragment must be created with arguments holding a "GIFT_ID" string, because
        // getArguments() returns null when no arguments were set.
        ID = getArguments().getString("GIFT_ID");
        Log.d("GIFT ID", ID);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fetch starts here, after onCreate has read ID and onCreateView has bound the views.
        getDetailsData(ID);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window styling happens in onStart because the dialog and its window exist by this point.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // A dimAmount of 0.20 darkens the content behind the dialog by 20 percent. It takes effect
        // only together with FLAG_DIM_BEHIND, set on the next line.
        windowParams.dimAmount = 0.20f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // getAttributes() returns the same object edited above, so the final setAttributes applies
        // the dimming and the animation together.
        window.getAttributes().windowAnimations = R.style.Animations_Confirmation;
        window.setAttributes(windowParams);
    }

    private void getDetailsData(String id) {

        StorageService storageService = App42API.buildStorageService();
        // The lookup is by document id, so the result list normally holds a single document.
        storageService.findDocumentById(Configuration.dbName, Configuration.collectionName, id, new App42CallBack() {
            @Override
            public void onSuccess(Object o) {
                Storage storage = (Storage) o;
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());
                ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                for (int i = 0; i < jsonDocList.size(); i++) {
                    System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                    System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                    System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                    System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                    // Each document queues its own setUI run, and a later run overwrites what an
                    // earlier one displayed.
                    setUI(jsonDocList.get(i).getJsonDoc());
                }
            }

            @Override
            public void onException(Exception e) {
                // A failure is only logged, so the progress layout stays on screen.
                System.out.println("Exception Message" + e.getMessage());
            }
        });
    }

    private void setUI(final String jsonDoc) {
        // If the dialog has detached, getActivity() is null and nothing is shown.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(jsonDoc);
                        JSONArray jsonArray = jsonObj.getJSONArray("gifts");

                        giftname = jsonArray.getJSONObject(0).getString("giftName");
                        giftDesc = jsonArray.getJSONObject(0).getString("giftDesc");
                        giftPrice = jsonArray.getJSONObject(0).getString("giftPrice");
                        giftType = jsonArray.getJSONObject(0).getString("giftType");
                        giftImgUrl = jsonArray.getJSONObject(0).getString("giftImgUrl");
                        // The details layout replaces the progress layout only while the progress
                        // layout is still visible, which is on the first successful parse.
                        if(layoutProgress!=null)
                        {
                            if(layoutProgress.getVisibility()==View.VISIBLE)
                            {
                                detailsLayout.setVisibility(View.VISIBLE);
                                layoutProgress.setVisibility(View.GONE);
                            }
                        }
                        txtGiftMoreDetailName.setText(giftname);
                        txtGiftMoreDesc.setText(giftDesc);
                        // The price string is parsed as a float and shown after the currency
                        // string resource with two decimals. For example, "12.5" becomes the
                        // prefix followed by "12.50".
                        txtGiftMorePrice.setText(getResources().getString(R.string.usd) + String.format("%.2f", Float.parseFloat(giftPrice)));
                        txtGiftMoreType.setText(giftType);
                        try {
                            // The image is center-cropped to 500 by 500 pixels, and the blank-gift
                            // drawable shows until it loads.
                            Picasso.with(getActivity()).load(giftImgUrl).placeholder(R.drawable.blankgift).centerCrop().resize(500, 500).into(imgGiftMoreImg);
                        } catch (Exception e) {
                            // Image loading failures are ignored; the placeholder stays
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or a missing key is printed and the dialog is left as it
                        // was. Fields assigned before the failing key keep their new values.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
