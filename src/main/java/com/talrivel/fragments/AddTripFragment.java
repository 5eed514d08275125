/*
 * Shows a form for adding a trip, checks it, and stores it as a JSON document in App42 storage,
 * tagged with the device's GPS position. The save button checks the fields and refreshes the
 * location, then asks the user to confirm. Confirming looks up a document for the current user in
 * the collection named by Configuration. If one is found, addTripNow builds the trip document and
 * insertDoc saves it, then returns to the previous screen. If the lookup fails with app error code
 * 2601, StripeConnectActivity opens instead, and onActivityResult saves the trip once it returns
 * result code 2222.
 */
package com.talrivel.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.R;
import com.talrivel.activities.StripeConnectActivity;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.GPSTracker;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.tools.ThreadUtils;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.storage.GeoTag;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.tramsun.libs.prefcompat.Pref;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTripFragment extends Fragment {

    public TextInputLayout input_layout_tripDesc, input_layout_tripFromLoc, input_layout_tripToLoc;
    public EditText edtDesc, edtFromDate, edtToDate, edtFromLocation, edtToLocation;
    public Button btnSaveTrip;
    public FragmentManager fragmentManager;
    public FragmentTransaction ft;
    /**
     * Built once in onCreate and used only by insertDoc, which sets a geotag on it before each
     * insert; getStripeAccountDetails builds its own separate instance, so that geotag never
     * reaches the lookup.
     */
    private StorageService storageService;
    /**
     * Together with collectionName, set in onCreate and used as the insert target;
     * getStripeAccountDetails hides both with locals read from Configuration.
     */
    public String dbName;
    public String collectionName;

    GPSTracker gps;
    String username, name, profileImg;
    /**
     * Stay 0.0 until a GPS fix is read; the save handler treats both being exactly 0.0 as no
     * location, and insertDoc copies them into the geotag.
     */
    public double latitude, longitude;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
        gps = new GPSTracker(getActivity());
        // User details are read from preferences once per fragment creation; all three are copied
        // into the saved document, and username is also the lookup key for the account check.
        username = Pref.getString("USER_NAME");
        name = Pref.getString("NAME");
        profileImg = Pref.getString("USER_CURRENT_DP");

        // check if GPS enabled
        if (gps.canGetLocation()) {
            // This early read means a position may already be known if canGetLocation is false
            // later, when save is pressed.
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();

            Log.d("lat", "" + latitude);
            Log.d("lng", "" + longitude);
        }
        storageService = App42API.buildStorageService();
        dbName = "kwwadioDB";
        collectionName = "tripAndGiftDetails2";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.add_trip_form_item, container, false);
        initViews(viewRoot);
        // Save runs validation first, then the location check, then the confirmation dialog;
        // nothing is stored until the user confirms and the account lookup returns.
        btnSaveTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RokoLogger.addEvents(new Event("Save Details"));
                // If any of the five fields is blank after trimming, validations marks one of them
                // and the save stops there.
                if (edtDesc.getText().toString().trim().equals("") || edtFromDate.getText().toString().trim().equals("") || edtToDate.getText().toString().trim().equals("") || edtFromLocation.getText().toString().trim().equals("") || edtToLocation.getText().toString().trim().equals("")) {
                    validations();
                } else {
                    // check if GPS enabled
                    if (gps.canGetLocation()) {
                        // The fix is refreshed at save time; if GPS is off now, the values from
                        // onCreate or from an earlier save are kept.
                        latitude = gps.getLatitude();
                        longitude = gps.getLongitude();
                    }
                    // Exactly zero for both is read as no fix yet, so the user only gets a toast
                    // and nothing is saved.
                    if (latitude == 0.0 && longitude == 0.0) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.location_not_initialized),
                                Toast.LENGTH_LONG).show();
                    } else {
                        addTrip();
                    }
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
        return viewRoot;
    }

    /**
     * Must run before the listeners in onCreateView are set, because it assigns every view field
     * they use; it also sets the activity title.
     */
    private void initViews(View viewRoot) {
        getActivity().setTitle(getActivity().getResources().getString(R.string.addTrip));
        input_layout_tripDesc = (TextInputLayout) viewRoot.findViewById(R.id.input_layout_tripDesc);
        input_layout_tripFromLoc = (TextInputLayout) viewRoot.findViewById(R.id.input_layout_tripFromLoc);
        input_layout_tripToLoc = (TextInputLayout) viewRoot.findViewById(R.id.input_layout_tripToLoc);
        TextView triTitle = (TextView) viewRoot.findViewById(R.id.tripTitle);
        edtDesc = (EditText) viewRoot.findViewById(R.id.edtDesc);
        edtFromDate = (EditText) viewRoot.findViewById(R.id.edtFromDate);
        edtToDate = (EditText) viewRoot.findViewById(R.id.edtToDate);
        edtFromLocation = (EditText) viewRoot.findViewById(R.id.edtFromLocation);
        edtToLocation = (EditText) viewRoot.findViewById(R.id.edtToLocation);
        btnSaveTrip = (Button) viewRoot.findViewById(R.id.btnSaveTrip);

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/quicksand.otf");
        triTitle.setTypeface(tf);
    }


    /**
     * Checks the fields in a fixed order and stops at the first empty one, so each click shows a
     * single error; errors set on the layouts are not cleared here.
     */
    private void validations() {
        if (edtDesc.getText().toString().trim().isEmpty()) {
            input_layout_tripDesc.setError(getActivity().getResources().getString(R.string.required_field));
            return;
        } else if (edtFromDate.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.select_FromDate), Toast.LENGTH_SHORT).show();
            return;
        } else if (edtToDate.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.select_ToDate), Toast.LENGTH_SHORT).show();
            return;
        } else if (edtFromLocation.getText().toString().trim().isEmpty()) {
            input_layout_tripFromLoc.setError(getActivity().getResources().getString(R.string.required_field));
        } else if (edtToLocation.getText().toString().trim().isEmpty()) {
            input_layout_tripToLoc.setError(getActivity().getResources().getString(R.string.required_field));
        }
    }

    /**
     * Listener for the To date: it builds the picked date, then parses both it and the From field
     * with the pattern "MM-dd-yy" and refuses a To date earlier than From. If From is still empty,
     * parse throws, the exception is printed, and the To field stays unchanged, so From has to be
     * chosen first.
     */
    DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // DatePicker months start at zero, hence the +1: monthOfYear 0 with dayOfMonth 5 gives
            // "1-5-" followed by the year.
            String dt = (monthOfYear + 1) + "-"
                    + dayOfMonth + "-" + year;

            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy");
            try {
                Date date1 = sdf.parse(edtFromDate.getText().toString());
                Date date2 = sdf.parse(dt);

                // before() is strict, so a To date equal to the From date is accepted.
                if (date2.before(date1)) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.date_should_not), Toast.LENGTH_SHORT).show();
                } else {
                    edtToDate.setText((monthOfYear + 1) + "-"
                            + dayOfMonth + "-" + year);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Listener for the From date: it writes the date with no check, so an existing To date is not
     * tested against the new From.
     */
    DatePickerDialog.OnDateSetListener ondate1 = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            edtFromDate.setText((monthOfYear + 1) + "-"
                    + dayOfMonth + "-" + year);
        }
    };

    /**
     * Opens the picker at today's date through the year, month and day arguments; the From and To
     * pickers differ only in the listener passed to setCallBack.
     */
    private void showFromDatePicker() {
        DatePickerFragment date = new DatePickerFragment();
        Calendar calender = Calendar.getInstance();

        Bundle args = new Bundle();
        args.putInt("year", calender.get(Calendar.YEAR));
        args.putInt("month", calender.get(Calendar.MONTH));
        args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        date.setArguments(args);
        date.setCallBack(ondate1);
        date.show(getChildFragmentManager(), getActivity().getResources().getString(R.string.datePicker1));
    }

    private void showToDatePicker() {
        DatePickerFragment date = new DatePickerFragment();

        Calendar calender = Calendar.getInstance();

        Bundle args = new Bundle();
        args.putInt("year", calender.get(Calendar.YEAR));
        args.putInt("month", calender.get(Calendar.MONTH));
        args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        date.setArguments(args);
        date.setCallBack(ondate);
        date.show(getChildFragmentManager(), getActivity().getResources().getString(R.string.datePicker1));
    }

    /**
     * Confirmation step: Yes starts the account lookup tagged "from_addTrip", while No has a null
     * listener and only closes the dialog.
     */
    private void addTrip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.myDialog);
        builder.setTitle(getActivity().getResources().getString(R.string.save));
        builder.setMessage(getActivity().getResources().getString(R.string.are_you_sure2))
                .setPositiveButton(getActivity().getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getStripeAccountDetails("from_addTrip");
                            }
                        }).setNegativeButton(getActivity().getResources().getString(R.string.no), null);
        //show popup
        builder.show();
    }

    /**
     * Builds the stored document: a "trips" array holding one trip made from the form fields, plus
     * user details, type "trip", and empty-string or 0 values in the delivery, deal and approval
     * fields.
     */
    void addTripNow() {
        RokoLogger.addEvents(new Event("Save_Trip"));

        JSONObject json = new JSONObject();
        JSONObject tripObjects = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            tripObjects.put("desc", edtDesc.getText().toString());
            tripObjects.put("fromDate", edtFromDate.getText().toString());
            tripObjects.put("toDate", edtToDate.getText().toString());
            tripObjects.put("fromPlace", edtFromLocation.getText().toString());
            tripObjects.put("toPlace", edtToLocation.getText().toString());
            // The gift and delivery fields start empty, with successfullyDelivered and
            // isRequestConfirmed at 0.
            tripObjects.put("giftDeliverOfUserName", "");
            tripObjects.put("deliveryGiftID", "");
            tripObjects.put("giftDeliverOfName", "");

            json.put("deliveryDate", "");
            json.put("successfullyDelivered", 0);

            arr.put(tripObjects);
            json.put("trips", arr);
            json.put("username", username);
            json.put("dealDate", "");
            json.put("approvalDate", "");
            json.put("name", name);
            json.put("isRequestConfirmed", 0);
            json.put("type", "trip");
            json.put("profile_img", profileImg);

            Log.d("JSON", json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        insertDoc(json);

    }

    /**
     * Reached from an App42 callback or from onActivityResult, so the insert is posted to the UI
     * thread; nothing happens if the fragment is no longer attached to an activity.
     */
    private void insertDoc(final JSONObject json) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is dismissed in onSuccess and, while the fragment is still
                    // attached, in onException.
                    final ProgressDialog pd = ProgressDialog.show(getActivity(), "", "Saving...");
                    //to set the Lat and Lng
                    GeoTag gp = new GeoTag();
                    gp.setLat(new BigDecimal(latitude));
                    gp.setLng(new BigDecimal(longitude));
                    // The geotag is set on the shared service before the insert, so the document
                    // carries the latitude and longitude current at this moment.
                    storageService.setGeoTag(gp);
                    Log.d("lat", "" + latitude);
                    Log.d("lng", "" + longitude);
                    storageService.insertJSONDocument(dbName, collectionName, json, new App42CallBack() {
                        @Override
                        public void onSuccess(Object response) {
                            pd.dismiss();
                            Storage storage = (Storage) response;
                            System.out.println("dbName is " + storage.getDbName());
                            System.out.println("collection Name is " + storage.getCollectionName());
                            ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                            for (int i = 0; i < jsonDocList.size(); i++) {
                                System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                                System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                                System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                                System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                            }
                            // On success the user is told, and popBackStack returns to the
                            // previous screen; any exception from the pop is only printed.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.trip_saved_successfully), Toast.LENGTH_SHORT).show();

                                        try {
                                            fragmentManager.popBackStack();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                        }

                        @Override
                        public void onException(final Exception e) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pd.dismiss();
                                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_colon) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }
            });

        }

    }


    void gotoPaymentOption() {
    }

    /**
     * Finds documents in the Configuration database and collection whose "username" equals the
     * current user. On success the dialog closes and the trip is saved. On an App42 error with app
     * error code 2601, StripeConnectActivity starts for a result. Any other error is only printed.
     */
    private void getStripeAccountDetails(final String fromSource) {
        final ProgressDialog pd = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.please_wait));
        String dbName = Configuration.dbName;
        String collectionName = Configuration.stripeCollectionName;
        String key = "username";
        String value = username;
        StorageService storageService = App42API.buildStorageService();
        storageService.findDocumentByKeyValue(dbName, collectionName, key, value, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                Storage storage = (Storage) response;
                pd.dismiss();
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());
                ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();
                for (int i = 0; i < jsonDocList.size(); i++) {
                    System.out.println("objectId is " + jsonDocList.get(i).getDocId());
                    System.out.println("CreatedAt is " + jsonDocList.get(i).getCreatedAt());
                    System.out.println("UpdatedAtis " + jsonDocList.get(i).getUpdatedAt());
                    System.out.println("Jsondoc is " + jsonDocList.get(i).getJsonDoc());
                }
                // This condition holds only when fromSource is exactly "from_addTrip", which is
                // what addTrip passes.
                if (!fromSource.equals("from_addGift") && fromSource.equals("from_addTrip")) {
                    addTripNow();
                }
            }

            @Override
            public void onException(Exception ex) {
                System.out.println("Exception Message" + ex.getMessage());
                // The cast assumes every error passed here is an App42Exception.
                App42Exception exception = (App42Exception) ex;
                if (exception.getAppErrorCode() == 2601) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            Intent i = new Intent(getActivity(), StripeConnectActivity.class);
                            // The request code and the RESULT_CODE extra are both 2222, the same
                            // value onActivityResult checks.
                            startActivityForResult(i.putExtra("RESULT_CODE", 2222), 2222);
                        }
                    });
                }
            }

        });
    }

    /**
     * Tests resultCode, not requestCode: any returning activity with result 2222 saves the trip
     * using whatever the form fields still hold.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 2222) {
            addTripNow();
        }
    }

}
