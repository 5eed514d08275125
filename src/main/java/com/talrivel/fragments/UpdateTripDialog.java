/*
 * Lets the user edit an existing trip that arrives serialized under the "TRIP_DATA" argument, with
 * its values filled into the form. onCreate must read that model before onCreateView, because
 * initViews ends by calling setData to copy it into the fields. Pressing Update checks that all
 * five fields are non-blank and asks for confirmation. It then copies the fields back into
 * tripModel, rebuilds the full JSON document with parseTripDoc and replaces the App42 storage
 * document that has the trip's ID. On success the dialog shows a toast, sends the "updateTripData"
 * broadcast and closes itself.
 */
package com.talrivel.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.R;
import com.talrivel.beans.TripModel;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.MainApplication;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field below is set by initViews, so all listeners and helpers assume onCreateView has
 * already run.
 */
public class UpdateTripDialog extends DialogFragment {
    MainApplication main;
    private View viewRoot;

    private Button btnUpdate, btnCancel;

    private TripModel tripModel;

    private EditText edtDesc, edtFromDate, edtFromLocation, edtToLocation, edtToDate;

    private TextInputLayout input_layout_tripDesc, input_layout_tripFromLoc, input_layout_tripToLoc;

    private BroadcastReceiver updateDataReciever;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRoot = inflater.inflate(R.layout.dialog_edit_trips, container);
        // Views are looked up before registerEvents because the listeners are attached to those
        // same view fields.
        initViews(viewRoot);
        registerEvents();
        return viewRoot;
    }

    private void registerEvents() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateTripDialog.this.dismiss();
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is trimmed before the check, so a field holding only spaces counts as empty
                // and takes the validations path instead of being saved.
                if (edtDesc.getText().toString().trim().equals("") || edtFromDate.getText().toString().trim().equals("")
                        || edtToDate.getText().toString().trim().equals("") || edtFromLocation.getText().toString().trim()
                        .equals("") || edtToLocation.getText().toString().trim().equals("")) {
                    validations();
                } else {
                    // Only the Yes button logs the event and saves; No passes a null listener,
                    // which just closes the confirmation.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.myDialog);
                    builder.setTitle(getActivity().getResources().getString(R.string.update));
                    builder.setMessage(getActivity().getResources().getString(R.string.are_you_sure4));
                    builder.setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            RokoLogger.addEvents(new Event("Save_Trip"));
                            updateData();
                        }
                    });
                    builder.setNegativeButton(getActivity().getResources().getString(R.string.no), null);
                    builder.show();
                }
            }
        });

        edtToDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showToDatePicker();
            }
        });

        edtFromDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFromDatePicker();

            }
        });
    }

    /**
     * The picker always opens on today's date, not on the date already in the field; ondate1
     * receives the chosen value.
     */
    private void showFromDatePicker() {
        DatePickerFragment date = new DatePickerFragment();
        /**
         * Set Up Current Date Into dialog
         */
        Calendar calender = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calender.get(Calendar.YEAR));
        args.putInt("month", calender.get(Calendar.MONTH));
        args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        date.setArguments(args);
        date.setCallBack(ondate1);
        // The picker is added to this fragment's child manager, so it is tied to the dialog rather
        // than to the activity.
        date.show(getChildFragmentManager(), getActivity().getResources().getString(R.string.datePicker1));
    }

    private void showToDatePicker() {
        DatePickerFragment date = new DatePickerFragment();
        /**
         * Set Up Current Date Into dialog
         */
        Calendar calender = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calender.get(Calendar.YEAR));
        args.putInt("month", calender.get(Calendar.MONTH));
        args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        date.setArguments(args);
        date.setCallBack(ondate);
        date.show(getChildFragmentManager(), getActivity().getResources().getString(R.string.datePicker));
    }

    /**
     * Sets the To date, but only when it is not earlier than the From date already in the form.
     */
    DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Evaluation runs left to right, so monthOfYear + 1 is added as a number before the
            // string joins. For example, March 5, 2024 arrives as month index 2 and gives
            // "3-5-2024", with no zero padding.
            String dt = monthOfYear + 1 + "-" + dayOfMonth + "-" + year;
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy");
            try {
                // Both strings are parsed with the same pattern, so they compare consistently. If
                // the From field is empty or unparseable, a ParseException is caught and the To
                // field keeps its old value.
                Date date1 = sdf.parse(edtFromDate.getText().toString());
                Date date2 = sdf.parse(dt);

                // Only a strictly earlier date is rejected, so a trip may end on the same day it
                // starts.
                if (date2.before(date1)) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.date_should_not), Toast
                            .LENGTH_SHORT).show();
                } else {
                    edtToDate.setText(monthOfYear + 1 + "-" + dayOfMonth + "-" + year);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sets the From date with no comparison against the current To date; only ondate enforces the
     * order.
     */
    DatePickerDialog.OnDateSetListener ondate1 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            edtFromDate.setText(monthOfYear + 1 + "-" + dayOfMonth + "-" + year);
        }
    };

    /**
     * Runs only after the non-blank check and the Yes confirmation. It writes the edits into the
     * shared tripModel before the network call, then sends the whole rebuilt document rather than
     * only the changed fields.
     */
    private void updateData() {
        tripModel.setDesc(edtDesc.getText().toString());
        tripModel.setFromDate(edtFromDate.getText().toString());
        tripModel.setToDate(edtToDate.getText().toString());
        tripModel.setFromPlace(edtFromLocation.getText().toString());
        tripModel.setToPlace(edtToLocation.getText().toString());

        JSONObject tripJson = parseTripDoc(tripModel);
        updateNewTripJSONDocOnServer(tripModel.getTripID(), tripJson);
    }

    /**
     * Uses an else-if chain, so only the first empty field in form order is flagged on each press.
     * Errors set on the TextInputLayouts are not cleared here when a field is later filled.
     */
    private void validations() {
        if (edtDesc.getText().toString().trim().isEmpty()) {
            input_layout_tripDesc.setError(getActivity().getResources().getString(R.string.required_field));
        } else if (edtFromDate.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.select_FromDate), Toast.LENGTH_SHORT).show();
        } else if (edtToDate.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.select_ToDate), Toast.LENGTH_SHORT).show();
        } else if (edtFromLocation.getText().toString().trim().isEmpty()) {
            input_layout_tripFromLoc.setError(getActivity().getResources().getString(R.string.required_field));
        } else if (edtToLocation.getText().toString().trim().isEmpty()) {
            input_layout_tripToLoc.setError(getActivity().getResources().getString(R.string.required_field));
        }
    }

    private void initViews(View viewRoot) {
        // Sets the host activity's title to the add-trip string, even though this dialog edits an
        // existing trip.
        getActivity().setTitle(getActivity().getResources().getString(R.string.addTrip));
        input_layout_tripDesc = (TextInputLayout) viewRoot.findViewById(R.id.input_layout_tripDesc);
        input_layout_tripFromLoc = (TextInputLayout) viewRoot.findViewById(R.id.input_layout_tripFromLoc);
        input_layout_tripToLoc = (TextInputLayout) viewRoot.findViewById(R.id.input_layout_tripToLoc);
        //EditText
        edtDesc = (EditText) viewRoot.findViewById(R.id.edtDesc);
        edtFromDate = (EditText) viewRoot.findViewById(R.id.edtFromDate);
        edtToDate = (EditText) viewRoot.findViewById(R.id.edtToDate);
        edtFromLocation = (EditText) viewRoot.findViewById(R.id.edtFromLocation);
        edtToLocation = (EditText) viewRoot.findViewById(R.id.edtToLocation);
        btnUpdate = (Button) viewRoot.findViewById(R.id.btnUpdate);
        btnCancel = (Button) viewRoot.findViewById(R.id.btnCancel);

        TextView triTitle = (TextView) viewRoot.findViewById(R.id.tripTitle);
        // Loads the typeface from the app's assets each time the view is created; only the title
        // uses it.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/quicksand.otf");
        triTitle.setTypeface(tf);

        setData();
    }

    /**
     * With a null model, the fields stay blank and the user fills them in from scratch.
     */
    private void setData() {
        if (tripModel != null) {
            edtDesc.setText(tripModel.getDesc());
            edtFromDate.setText(tripModel.getFromDate());
            edtToDate.setText(tripModel.getToDate());
            edtFromLocation.setText(tripModel.getFromPlace());
            edtToLocation.setText(tripModel.getToPlace());
        }
    }

    private void updateNewTripJSONDocOnServer(String tripID, JSONObject upatedDoc) {
        // Shows a blocking progress dialog before the asynchronous request; each callback path
        // dismisses it.
        final ProgressDialog pb1 = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.updating));
        StorageService storageService = App42API.buildStorageService();
        // The document ID is the trip's own ID, so the stored document is replaced in place rather
        // than added.
        storageService.updateDocumentByDocId(Configuration.dbName, Configuration.collectionName, tripID, upatedDoc, new App42CallBack() {
            public void onSuccess(Object response) {
                Storage storage = (Storage) response;
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());

                // The callback may run after the fragment has left its activity. The null check
                // skips the UI work, because a toast and a broadcast both need an activity.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.trip_updated), Toast
                                    .LENGTH_SHORT).show();
                            updateDataBroadcast();
                            pb1.dismiss();
                            // Dismissing only after the broadcast means listeners are told about
                            // the new data before the form goes away.
                            dismiss();
                        }
                    });
                }
            }

            // On failure both dialogs close with the error shown, and the edits stay only in
            // tripModel.
            public void onException(final Exception ex) {
                pb1.dismiss();
                // The progress dialog is already dismissed above, so it closes even when no
                // activity is attached to show the error toast.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_colon) + ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                UpdateTripDialog.this.dismiss();
                System.out.println("Exception Message" + ex.getMessage());
            }

        });
    }

    /**
     * Builds the stored document: the editable trip fields go into a one-element "trips" array,
     * and the owner and deal fields stay at the top level so an update keeps them.
     */
    private JSONObject parseTripDoc(TripModel tripModel) {
        JSONObject json = new JSONObject();
        JSONObject tripObjects = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            tripObjects.put("desc", tripModel.getDesc());
            tripObjects.put("fromDate", tripModel.getFromDate());
            tripObjects.put("fromPlace", tripModel.getFromPlace());
            tripObjects.put("toPlace", tripModel.getToPlace());
            tripObjects.put("toDate", tripModel.getToDate());
            tripObjects.put("giftDeliverOfUserName", tripModel.getGiftDeliverOfUserName());
            tripObjects.put("deliveryGiftID", tripModel.getDeliveryGiftID());
            tripObjects.put("giftDeliverOfName", tripModel.getGiftDeliverOfName());
            // The array is filled before the top-level puts, so a JSONException part way through
            // still leaves the trip entry in the returned object.
            arr.put(tripObjects);
            // With org.json, putting a null value removes that key, so any null getter leaves its
            // field out of the document.
            json.put("deliveryDate", tripModel.getDeliveryDate());
            json.put("approvalDate", tripModel.getApprovalDate());
            json.put("successfullyDelivered", tripModel.getSuccessfullyDelivered());
            json.put("username", tripModel.getUsername());
            json.put("name", tripModel.getName());
            json.put("isRequestConfirmed", tripModel.getIsRequestConfirmed());
            json.put("dealDate", tripModel.getDealDate());
            json.put("type", tripModel.getType());
            json.put("profile_img", tripModel.getProfile_img());
            json.put("trips", arr);
            Log.d("JSON", json.toString());
        } catch (JSONException e) {
            // On failure the partly built object is still returned and sent, not discarded.
            e.printStackTrace();
        }
        return json;
    }


    @Override
    public void onStart() {
        super.onStart();

        // getDialog is only non-null from onStart on, which is why the window is adjusted here
        // rather than in onCreateView.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.2f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // The animation is written into the window's own attributes object, and setAttributes then
        // applies it along with the dim settings.
        window.getAttributes().windowAnimations = R.style.Animations_Confirmation;
        // Together with the line above, dimAmount 0.2 and FLAG_DIM_BEHIND dim the screen behind
        // the dialog only lightly.
        window.setAttributes(windowParams);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frameless style lets the inflated layout draw the dialog's whole look.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        // Requires an arguments bundle to be set before the fragment is shown; the cast assumes
        // "TRIP_DATA" holds a TripModel.
        tripModel = ((TripModel) getArguments().getSerializable("TRIP_DATA"));
        main = MainApplication.getInstance();

    }

    /**
     * Sends the implicit "updateTripData" action so registered receivers can reload trip lists.
     * Any exception, such as a missing activity, is swallowed so the success path still dismisses
     * the dialog.
     */
    public void updateDataBroadcast() {
        Intent in;

        try {
            in = new Intent("updateTripData");
            getActivity().sendBroadcast(in);
        } catch (Exception ex) {
        }
    }
}
