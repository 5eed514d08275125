/*
 * Shows a form for requesting a gift, checks its fields and price range, then saves it as a JSON
 * document through App42 storage. Pressing save validates the fields and checks the price against
 * minPrice and maxPrice. After a confirmation dialog, getStripeAccountDetails looks up a record by
 * username and either continues or opens StripeConnectActivity, whose result comes back through
 * onActivityResult. With an image chosen, addGiftNow uploads it first and passes each returned URL
 * to saveJSONtoServer; without one, the URL is empty. insertDoc then stores the document and pops
 * the fragment off the back stack.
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
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.R;
import com.talrivel.activities.StripeConnectActivity;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.DecimalFilter;
import com.talrivel.utils.MainApplication;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.tools.ThreadUtils;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.shephertz.app42.paas.sdk.android.upload.Upload;
import com.shephertz.app42.paas.sdk.android.upload.UploadFileType;
import com.shephertz.app42.paas.sdk.android.upload.UploadService;
import com.squareup.picasso.Picasso;
import com.tramsun.libs.prefcompat.Pref;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGiftFragment extends Fragment {

    FragmentTransaction ft;
    TextView txtChooseImg;
    private AppCompatRadioButton giftType;
    private EditText edtGiftName = null;
    private EditText edtGiftExpectedDate = null;
    private EditText edtGiftLoc = null;
    private EditText edtGiftDesc = null;
    private EditText edtGiftPrice = null;
    private RadioGroup rbGroup;
    private Button btnSaveGift;
    private CircleImageView imgGift;
    /**
     * The bounds are inclusive: the save handler rejects a price only when compareTo against
     * maxPrice returns 1 or compareTo against minPrice returns -1, so 10.00 and 10000.00 both
     * pass.
     */
    private BigDecimal maxPrice, price, minPrice;
    /**
     * These hold the last compareTo results against maxPrice and minPrice. They are recomputed
     * only when the price field is non-empty, so an empty field keeps the values from the previous
     * click, which start at 0.
     */
    private int res, res1;
    private MainApplication main;
    /**
     * This is a snapshot of MainApplication's selected image, taken on each Save click. Null means
     * no picture, which later decides between uploading first and saving with an empty image URL.
     */
    public String imgPath;
    private AppCompatRadioButton rdSouvenir;
    private View viewRoot;
    private TextInputLayout input_layout_giftName;
    public TextInputLayout input_layout_giftDesc, input_layout_giftBringLoc, input_layout_giftPrice;
    private FragmentManager fragmentManager;
    String collectionName, username, name, profileImg;
    private StorageService storageService;
    /**
     * Together with collectionName, this names where insertDoc stores the gift.
     * getStripeAccountDetails reads from Configuration's database and collection through its own
     * locals instead.
     */
    String dbName;


    public AddGiftFragment() {
        // The bounds are built from strings so they keep two decimal places. compareTo ignores
        // scale, so an input of "10" still compares equal to minPrice.
        maxPrice = new BigDecimal("10000.00");
        minPrice = new BigDecimal("10.00");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
        // User details are read once here and copied into every document that saveJSONtoServer
        // builds. username is also the lookup key in getStripeAccountDetails.
        username = Pref.getString("USER_NAME");
        name = Pref.getString("NAME");
        profileImg = Pref.getString("USER_CURRENT_DP");
        storageService = App42API.buildStorageService();
        dbName = "kwwadioDB";
        collectionName = "tripAndGiftDetails2";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        viewRoot = inflater.inflate(R.layout.add_gift_request, container, false);
        initViews(viewRoot);
        // Preselects the souvenir option so a gift type is checked by default.
        rdSouvenir.setChecked(true);
        edtGiftPrice.addTextChangedListener(new DecimalFilter(edtGiftPrice, getActivity()));
        btnSaveGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RokoLogger.addEvents(new Event("Save Details"));
                main = MainApplication.getInstance();
                // The picker stores its selection in MainApplication, so the path is read fresh on
                // every click.
                imgPath = main.getSelectedImg();
                // Example: "5" gives res -1 and res1 -1, so the minimum check fails; "250" gives
                // res -1 and res1 1 and passes; "10000.01" gives res 1 and fails.
                if (!edtGiftPrice.getText().toString().trim().isEmpty()) {
                    price = new BigDecimal(edtGiftPrice.getText().toString());
                    res = price.compareTo(maxPrice);
                    res1 = price.compareTo(minPrice);
                }

                // Any empty field or out-of-range price routes to validations, which reports only
                // the first problem it finds.
                if (edtGiftDesc.getText().toString().trim().equals("") ||
                        edtGiftExpectedDate.getText().toString().trim().equals("") ||
                        edtGiftLoc.getText().toString().trim().equals("") ||
                        edtGiftName.getText().toString().trim().equals("") ||
                        edtGiftPrice.getText().toString().trim().equals("") ||
                        res == 1 ||
                        res1 == -1) {
                    validations();
                } else {
                    // Both branches end in a confirmation dialog that calls
                    // getStripeAccountDetails. That method checks imgPath again to choose between
                    // uploading and saving directly.
                    if (imgPath == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.myDialog);
                        builder.setTitle(getActivity().getResources().getString(R.string.save));
                        builder.setMessage(getActivity().getResources().getString(R.string.are_you_sure));
                        builder.setPositiveButton(getActivity().getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getStripeAccountDetails("from_addGift");
                            }
                        });
                        builder.setNegativeButton(getActivity().getResources().getString(R.string.no), null);
                        builder.show();

                    } else {
                        addGift();
                    }
                }
            }
        });
        imgGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                main = MainApplication.getInstance();
                // Hands the image view and the filename label to MainApplication so that code
                // handling the picker result can reach them.
                main.setChooseImgView(imgGift);
                main.setFileName(txtChooseImg);
                Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
                // The picker is started from the activity, not the fragment, so request code 2
                // returns to the activity's onActivityResult rather than to this fragment's.
                getActivity().startActivityForResult(intent, 2);
            }
        });

        edtGiftExpectedDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExpectedDateDatePicker();
            }
        });
        return viewRoot;
    }

    private void initViews(View viewRoot) {
        getActivity().setTitle(getActivity().getResources().getString(R.string.addGift));
        TextView giftTitle = (TextView) viewRoot.findViewById(R.id.giftTitle);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/quicksand.otf");
        giftTitle.setTypeface(tf);
        input_layout_giftName = (TextInputLayout) viewRoot.findViewById(R.id.input_layout_giftName);
        input_layout_giftPrice = (TextInputLayout) viewRoot.findViewById(R.id.input_layout_giftPrice);
        input_layout_giftBringLoc = (TextInputLayout) viewRoot.findViewById(R.id.input_layout_giftBringLoc);
        input_layout_giftDesc = (TextInputLayout) viewRoot.findViewById(R.id.input_layout_giftDesc);
        edtGiftName = (EditText) viewRoot.findViewById(R.id.edtGiftname);
        edtGiftExpectedDate = (EditText) viewRoot.findViewById(R.id.edtGiftExpectedDate);
        edtGiftLoc = (EditText) viewRoot.findViewById(R.id.edtGiftLoc);
        edtGiftDesc = (EditText) viewRoot.findViewById(R.id.edtGiftDesc);
        edtGiftPrice = (EditText) viewRoot.findViewById(R.id.edtGiftPrice);
        rbGroup = (RadioGroup) viewRoot.findViewById(R.id.rbGroup);
        imgGift = (CircleImageView) viewRoot.findViewById(R.id.imgGift);
        txtChooseImg = (TextView) viewRoot.findViewById(R.id.txtChooseImg);
        btnSaveGift = (Button) viewRoot.findViewById(R.id.btnSaveGift);
        rdSouvenir = (AppCompatRadioButton) viewRoot.findViewById(R.id.rdSouvenir);
    }

    /**
     * Checks the fields in a fixed order: name, location, price, description, then date. Only the
     * first empty one is flagged. The expected date has no input layout, so it only gets a toast.
     * The price range messages are reached only once every field is filled.
     */
    private void validations() {

        if (edtGiftName.getText().toString().trim().isEmpty()) {
            input_layout_giftName.setError(getActivity().getResources().getString(R.string.required_field));
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_fill_details), Toast.LENGTH_SHORT).show();
        } else if (edtGiftLoc.getText().toString().trim().isEmpty()) {
            input_layout_giftBringLoc.setError(getActivity().getResources().getString(R.string.required_field));
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_fill_details), Toast.LENGTH_SHORT).show();
        } else if (edtGiftPrice.getText().toString().trim().isEmpty()) {
            input_layout_giftPrice.setError(getActivity().getResources().getString(R.string.required_field));
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_fill_details), Toast.LENGTH_SHORT).show();
        } else if (edtGiftDesc.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_fill_details), Toast.LENGTH_SHORT).show();
            input_layout_giftDesc.setError(getActivity().getResources().getString(R.string.required_field));
        } else if (edtGiftExpectedDate.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.select_Expected_date), Toast.LENGTH_SHORT).show();
        } else {
            // res == 1 means the entered price is above maxPrice.
            if (res == 1) {
                input_layout_giftPrice.setError(getActivity().getResources().getString(R.string.price_should_not));
            } else if (res == -1) {
                input_layout_giftPrice.setError(getActivity().getResources().getString(R.string.price_should_not2));
            }
        }
    }

    void gotoPaymentOption() {

    }

    /**
     * This confirmation step is used when an image is selected. It matches the no-image dialog in
     * the save handler except for the positive button label.
     */
    private void addGift() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.myDialog);
        builder.setTitle(getActivity().getResources().getString(R.string.save));
        builder.setMessage(getActivity().getResources().getString(R.string.are_you_sure));
        builder.setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getStripeAccountDetails("from_addGift");
            }
        });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.no), null);
        builder.show();
    }

    /**
     * Uploads the selected image, then saves one document per file listed in the upload response,
     * using that file's URL. The path is read again from MainApplication rather than from imgPath.
     */
    void addGiftNow() {
        RokoLogger.addEvents(new Event("Save_Gift"));
        final ProgressDialog pbUploadGiftPic = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.saving));
        main = MainApplication.getInstance();
        String filePath = main.getSelectedImg();
        UploadFileType fileType = UploadFileType.IMAGE;
        UploadService uploadService = App42API.buildUploadService();
        // The file's name on disk becomes the upload name, and the description text is attached to
        // the file.
        uploadService.uploadFile(new File(filePath).getName(), filePath, fileType, edtGiftDesc.getText().toString(), new App42CallBack() {
            public void onSuccess(Object response) {
                pbUploadGiftPic.dismiss();
                // Clears the shared selection so a later gift does not reuse this image.
                main.setSelectedImg(null);
                Upload upload = (Upload) response;
                ArrayList<Upload.File> fileList = upload.getFileList();
                for (int i = 0; i < fileList.size(); i++) {
                    System.out.println("fileName is :" + fileList.get(i).getName());
                    System.out.println("fileType is :" + fileList.get(i).getType());
                    System.out.println("fileUrl is :" + fileList.get(i).getUrl());
                    System.out.println("Tiny Url is :" + fileList.get(i).getTinyUrl());
                    System.out.println("fileDescription is: " + fileList.get(i).getDescription());
                    // This runs once per returned file, so a response listing several files would
                    // insert several gift documents.
                    saveJSONtoServer(fileList.get(i).getUrl());
                }
            }

            public void onException(final Exception ex) {
                // The callback can arrive after the fragment is detached. In that case
                // getActivity() is null and nothing is done.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pbUploadGiftPic.dismiss();
                        }
                    });
                    System.out.println("Exception Message" + ex.getMessage());
                }
            }
        });
    }

    /**
     * Builds the stored document: a single gift object inside a gifts array, wrapped with the
     * owner's username, name and profile image plus deal and delivery fields. Fields that get
     * their values later in the gift's life start as empty strings or 0.
     */
    private void saveJSONtoServer(String giftImgUrl) {
        JSONObject json = new JSONObject();
        JSONObject giftObjects = new JSONObject();
        JSONArray giftArr = new JSONArray();
        int selectedId = rbGroup.getCheckedRadioButtonId();
        // The gift type is the text of whichever radio button is checked at save time, looked up
        // by its id in the root view.
        giftType = (AppCompatRadioButton) viewRoot.findViewById(selectedId);

        try {

            giftObjects.put("giftDesc", edtGiftDesc.getText().toString());
            giftObjects.put("giftExpectedDate", edtGiftExpectedDate.getText().toString());
            giftObjects.put("giftBringFromLoc", edtGiftLoc.getText().toString());
            giftObjects.put("giftName", edtGiftName.getText().toString());
            giftObjects.put("giftPrice", edtGiftPrice.getText().toString());
            giftObjects.put("giftType", giftType.getText().toString());
            giftObjects.put("giftImgUrl", giftImgUrl);
            giftObjects.put("tripLat", "");
            giftObjects.put("tripLng", "");
            giftObjects.put("travelerTripID", "");
            giftObjects.put("giftDeliverByName", "");
            giftObjects.put("giftDeliverByUserName", "");
            giftObjects.put("giftApprovalImg1", "");
            giftObjects.put("giftApprovalImg2", "");
            giftObjects.put("giftApprovalImg3", "");
            giftObjects.put("giftApprovalDesc", "");
            giftObjects.put("giftApproved", 0);

            json.put("successfullyDelivered", 0);
            json.put("dealDate", "");
            json.put("transactionID", "");
            json.put("finalCharges", "");
            json.put("buddyRelation", "");
            json.put("approvalDate", "");
            json.put("deliveryDate", "");
            giftArr.put(giftObjects);
            json.put("username", username);
            json.put("name", name);
            json.put("isRequestConfirmed", 0);
            json.put("type", "gift");
            json.put("profile_img", profileImg);
            json.put("gifts", giftArr);
            Log.d("Added Gift JSON", json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        insertDoc(json);
    }

    private void insertDoc(final JSONObject json) {
        // Shows the dialog and runs the insert on the UI thread, because saveJSONtoServer is also
        // reached from the upload and lookup callbacks.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ProgressDialog pd = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.saving));
                    // Inserts into the database and collection set in onCreate.
                    storageService.insertJSONDocument(dbName, collectionName, json, new App42CallBack() {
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
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.save_Gift), Toast.LENGTH_SHORT).show();
                                            // Returns to the previous screen once the gift is
                                            // stored. Any exception from the toast or the pop is
                                            // only logged.
                                            fragmentManager.popBackStack();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }

                        public void onException(final Exception e) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pd.dismiss();
                                        // Shows the failure message after the localized error
                                        // label. The fragment stays open, so the user can press
                                        // save again.
                                        Toast.makeText(getActivity(), getResources().getString(R.string.error_colon) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Opens DatePickerFragment preset to today's year, month and day, and routes the chosen date
     * to ondate.
     */
    private void showExpectedDateDatePicker() {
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
        /**
         * Set Call back to capture selected date
         */
        date.setCallBack(ondate);
        date.show(getChildFragmentManager(), "Date Picker1");
    }

    DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // Calendar months are 0-based, so 1 is added. Values are not zero-padded, so
            // monthOfYear 0 and dayOfMonth 9 give "1-9-" followed by the year, in month-day-year
            // order.
            edtGiftExpectedDate.setText((monthOfYear + 1) + "-" + (dayOfMonth) + "-" + year);

        }
    };

    /**
     * Shows the picked file's name and a 500 by 500 center-cropped preview. It relies on main
     * having been set and holding the label that the image click handler stored there.
     */
    public void setGiftPic(String path) {
        TextView txtFileName = main.getFileName();
        txtFileName.setText(new File(path).getName());
        Picasso.with(getActivity()).load(new File(path)).placeholder(R.drawable.blank_profile).centerCrop().resize(500, 500).into(imgGift);
    }

    /**
     * Continues a save only after a document keyed by username is found in the collection named in
     * Configuration. A found document continues the "from_addGift" save. App42 error code 2601
     * opens StripeConnectActivity instead, and its result resumes the save in onActivityResult.
     */
    private void getStripeAccountDetails(final String fromSource) {

        final ProgressDialog pd = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.please_wait));
        // These locals shadow the fields set in onCreate, so this lookup may use a different
        // database and collection than insertDoc does.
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
                // The path is chosen by imgPath as captured on the last Save click. "from_addTrip"
                // is accepted but does nothing here.
                if (fromSource.equals("from_addGift")) {
                    if (imgPath == null) {
                        RokoLogger.addEvents(new Event("Save_Gift"));
                        saveJSONtoServer("");
                    } else {
                        addGiftNow();
                    }
                } else if (fromSource.equals("from_addTrip")) {
                }
            }

            @Override
            public void onException(Exception ex) {
                System.out.println("Exception Message" + ex.getMessage());
                App42Exception exception = (App42Exception) ex;
                // Only this error code opens StripeConnectActivity. It is started from the
                // fragment with request code 1111, so its result returns to this fragment's
                // onActivityResult.
                if (exception.getAppErrorCode() == 2601) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            startActivityForResult(new Intent(getActivity(), StripeConnectActivity.class).putExtra("RESULT_CODE", 1111), 1111);
                        }
                    });
                }
            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The save continues when the result code is 1111; the request code is not checked. The
        // branch mirrors the success path in getStripeAccountDetails.
        if (resultCode == 1111) {
            if (imgPath == null) {
                RokoLogger.addEvents(new Event("Save_Gift"));
                saveJSONtoServer("");
            } else {
                addGiftNow();
            }
        }
    }
}
