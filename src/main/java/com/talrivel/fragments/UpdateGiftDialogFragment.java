/*
 * Edits an existing gift in a dialog. onCreate takes the Gift from the "GIFT_DATA" argument, and
 * onCreateView fills the form from it. The update button checks that every field is filled and the
 * price is in range, then writes the form back into the gift. Saving takes one of two routes. With
 * no new picture it goes straight to updateDoc, which sends the rebuilt document to the App42
 * storage service. With a new picture it goes through updateGift, which first uploads the image
 * and then calls updateDoc with the returned URL. The chosen image path and the views to refresh
 * pass through the MainApplication singleton. A successful save shows a toast, broadcasts
 * "updateData" and closes the dialog.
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
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.R;
import com.talrivel.beans.Gift;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.MainApplication;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.shephertz.app42.paas.sdk.android.upload.Upload;
import com.shephertz.app42.paas.sdk.android.upload.UploadFileType;
import com.shephertz.app42.paas.sdk.android.upload.UploadService;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGiftDialogFragment extends DialogFragment {
    /**
     * The gift being edited. It is set in onCreate from the arguments and changed in place by the
     * update click before parseGiftDoc serialises it.
     */
    private Gift gift = null;
    private EditText edtGiftName = null;
    private EditText edtGiftExpectedDate = null;
    private EditText edtGiftLoc = null;
    private EditText edtGiftDesc = null;
    private EditText edtGiftPrice = null;
    private RadioGroup rbGroup = null;
    private CircleImageView imgGift = null;
    TextView txtChooseImg = null;
    private Button btnSaveGift = null;
    private Button btnUpdate = null;
    private Button btnCancel = null;
    /**
     * pbUploadGiftPic2 is shown by updateDoc and dismissed by its callbacks. Because it is a
     * field, each later save overwrites it.
     */
    private ProgressDialog pd, pbUploadGiftPic2;
    private MainApplication main;
    private AppCompatRadioButton rdSouvenir = null;
    private AppCompatRadioButton rdPackaged = null;
    private AppCompatRadioButton giftType = null;
    private BigDecimal price;
    /**
     * The accepted range is inclusive at both ends. compareTo returns 0 for prices equal to either
     * bound, and only res == 1 or res1 == -1 is refused.
     */
    private BigDecimal maxPrice = new BigDecimal("10000.00");
    private BigDecimal minPrice = new BigDecimal("10.00");
    /**
     * res and res1 hold the last comparisons of the price with maxPrice and minPrice (-1, 0 or 1)
     * and keep their values between clicks. imgChoosedFlag becomes 1 once setGiftPic has shown a
     * new picture.
     */
    private int res,res1,imgChoosedFlag=0;
    private View viewRoot;
    /**
     * A snapshot of MainApplication's selected image path, taken on each update click. When a new
     * picture was chosen, it decides between uploading the image and clearing the image URL.
     */
    private String imgPath;
    private TextInputLayout input_layout_giftName, input_layout_giftPrice, input_layout_giftBringLoc,input_layout_giftDesc;

    DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // DatePicker months are zero-based, hence the +1. Parts are not zero-padded, so month
            // index 2 and day 7 give "3-7-" followed by the year.
            edtGiftExpectedDate.setText((monthOfYear + 1) + "-" + (dayOfMonth) + "-" + (year));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRoot = inflater.inflate(R.layout.dialog_edit_gift_fragment, container);
            // initViews must run before registerEvents, because the listeners are attached to the
            // views it looks up.
            initViews(viewRoot);
            registerEvents();
            return viewRoot;

    }

    /**
     * Wires the four interactive views: cancel closes the dialog, update validates and saves, the
     * image opens the picker, and the date field opens a date picker.
     */
    private void registerEvents() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged on every click, including clicks that fail validation.
                // updateGift logs the same event again when the user confirms.
                RokoLogger.addEvents(new Event("Save_Gift"));
                main = MainApplication.getInstance();
                // Read before validation. A null path with imgChoosedFlag at 1 leads to the image
                // URL being cleared below.
                imgPath = main.getSelectedImg();
                // An empty price skips parsing and leaves res and res1 from the previous click,
                // but the empty-field check below catches it anyway.
                if (!edtGiftPrice.getText().toString().trim().isEmpty()) {
                    try {
                        // BigDecimal parses the untrimmed text, so leading or trailing spaces
                        // throw NumberFormatException and the price is refused.
                        price = new BigDecimal(edtGiftPrice.getText().toString());
                        // For example, "20000" gives res 1 (too high), and "5" gives res -1 and
                        // res1 -1 (too low). "10" gives res1 0, since compareTo ignores scale, so
                        // it passes.
                        res = price.compareTo(maxPrice);
                        res1 = price.compareTo(minPrice);
                    } catch (NumberFormatException e) {
                        // Not a plain decimal (e.g. a lone "."): refused like a price below the minimum.
                        res = res1 = -1;
                    }
                }
                // Any empty field or out-of-range price sends control to validations, which
                // reports a single problem; nothing is saved on this click.
                if (edtGiftDesc.getText().toString().trim().equals("") || edtGiftExpectedDate.getText().toString().trim().equals("") || edtGiftLoc.getText().toString().trim().equals("") || edtGiftName.getText().toString().trim().equals("") || edtGiftPrice.getText().toString().trim().equals("") || res == 1 || res1 == -1) {
                    validations();
                } else {

                    // The checked radio button's own label becomes the stored gift type, so the
                    // saved value follows the text the layout gives that button.
                    int selectedId = rbGroup.getCheckedRadioButtonId();
                    giftType = (AppCompatRadioButton) viewRoot.findViewById(selectedId);
                    gift.setGiftName(edtGiftName.getText().toString());
                    gift.setGiftDesc(edtGiftDesc.getText().toString());
                    gift.setGiftExpectedDate(edtGiftExpectedDate.getText().toString());
                    gift.setGiftBringFromLoc(edtGiftLoc.getText().toString());
                    gift.setGiftPrice(edtGiftPrice.getText().toString());
                    gift.setGiftType(giftType.getText().toString());
                    // Keep the existing image unless a new picture was cropped (setGiftPic)
                    if(imgChoosedFlag==0)
                    {
                        // With no new picture, the gift keeps whatever giftImgUrl it was loaded
                        // with.
                        JSONObject upatedDoc = parseGiftDoc(gift);
                        updateDoc(gift.getGiftID(), upatedDoc);

                    }
                    else

                    {
                       // A picture was set but its path is gone, so the image URL is cleared to "".
                       if(imgPath!=null)
                       {
                           // The confirmation dialog, the upload and the document update all run
                           // from updateGift, which sets the new URL before saving.
                           updateGift(gift.getGiftID());
                       }
                        else
                       {
                           gift.setGiftImgUrl("");
                           JSONObject upatedDoc = parseGiftDoc(gift);
                           updateDoc(gift.getGiftID(), upatedDoc);
                       }
                    }
                }
            }
        });

        imgGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views are stored in MainApplication so that setGiftPic can find them later.
                // main was assigned in onCreate, so it is already set here.
                main.setChooseImgView(imgGift);
                main.setFileName(txtChooseImg);
                Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
                // Started through the activity, so the result with request code 22 arrives at the
                // host activity's onActivityResult, not at this fragment's.
                getActivity().startActivityForResult(intent, 22);

            }
        });

        edtGiftExpectedDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpectedDateDatePicker();
            }
        });
    }

    /**
     * Checks in a fixed order and stops at the first failure, so each click sets one error and
     * shows at most one toast. The expected date has no TextInputLayout, so it gets only a toast.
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
        }
        else if (edtGiftDesc.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_fill_details), Toast.LENGTH_SHORT).show();
            input_layout_giftDesc.setError(getActivity().getResources().getString(R.string.required_field));
        }
        else if (edtGiftExpectedDate.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.select_Expected_date), Toast.LENGTH_SHORT).show();
        }
        else if (res == 1) {
            input_layout_giftPrice.setError(getActivity().getResources().getString(R.string.price_should_not));
        }
        else if(res == -1){
            input_layout_giftPrice.setError(getActivity().getResources().getString(R.string.price_should_not2));
        }

    }

    /**
     * Looks up every view by id and then calls setData, so the form is filled as part of view
     * creation. The title font is loaded from the app's assets on each call.
     */
    private void initViews(View viewRoot) {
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
        btnUpdate = (Button) viewRoot.findViewById(R.id.btnUpdate);
        btnCancel = (Button) viewRoot.findViewById(R.id.btnCancel);
        rdSouvenir = (AppCompatRadioButton) viewRoot.findViewById(R.id.rdSouvenir);
        rdPackaged = (AppCompatRadioButton) viewRoot.findViewById(R.id.rdPackaged);
        TextView giftTitle = (TextView) viewRoot.findViewById(R.id.giftTitle);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/quicksand.otf");
        giftTitle.setTypeface(tf);
        // Must come last, because setData writes into the fields looked up above.
        setData();
    }

    /**
     * Takes the image and file-name views from MainApplication rather than from this instance,
     * since the image click stored them there; imgGift is replaced with the stored view. Setting
     * imgChoosedFlag makes the next update take the upload or clear-URL branch. The file here is
     * only displayed, cropped to 500 by 500; the path that gets uploaded is read later from
     * getSelectedImg.
     */
    public void setGiftPic(String path) {
        main = MainApplication.getInstance();
        TextView txtFileName=main.getFileName();
        imgGift=main.getChooseImgView();
        // Shows only the last path segment, so "/sdcard/a/b.jpg" displays as "b.jpg".
        txtFileName.setText(new File(path).getName());
        imgChoosedFlag = 1;
        Picasso.with(getActivity()).load(new File(path)).placeholder(R.drawable.blank_profile).centerCrop().resize(500, 500).into(imgGift);
    }

    private void setData() {
        // Does nothing when gift is null, leaving the layout's defaults in place.
        if (gift != null) {
            edtGiftName.setText(gift.getGiftName());
            edtGiftExpectedDate.setText(gift.getGiftExpectedDate());
            edtGiftLoc.setText(gift.getGiftBringFromLoc());
            edtGiftPrice.setText(gift.getGiftPrice());
            edtGiftDesc.setText(gift.getGiftDesc());
            // Only "Souvenir" and "Package" map to a button. Any other type leaves the group as
            // the layout sets it.
            if (gift.getGiftType().equals("Souvenir")) {
                rdSouvenir.setChecked(true);
            } else if (gift.getGiftType().equals("Package")) {
                rdPackaged.setChecked(true);
            }
            // A null URL makes equals throw, which lands in the catch and shows the blank gift
            // image instead.
            try {
                if (!gift.getGiftImgUrl().equals("")) {
                    Picasso.with(getActivity()).load(gift.getGiftImgUrl()).placeholder(R.drawable.blankgift).into(imgGift);
                } else {
                    Picasso.with(getActivity()).load(R.drawable.blankgift).placeholder(R.drawable.blankgift).into(imgGift);
                }
            } catch (Exception e) {
                Picasso.with(getActivity()).load(R.drawable.blankgift).placeholder(R.drawable.blank_profile).into(imgGift);
            }

        }
    }

    /**
     * Asks for confirmation first, and choosing No does nothing. On Yes it uploads the file at
     * getSelectedImg, using the file's name as the upload name and the description text as its
     * description.
     */
    private void updateGift(final String giftID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.myDialog);
        builder.setTitle(getActivity().getResources().getString(R.string.save));
        builder.setMessage(getActivity().getResources().getString(R.string.are_you_sure3));
        builder.setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RokoLogger.addEvents(new Event("Save_Gift"));
                final ProgressDialog pbUploadGiftPic = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.saving));
                main = MainApplication.getInstance();
                // The path is read again at confirm time rather than taken from imgPath.
                String filePath = main.getSelectedImg();
                UploadFileType fileType = UploadFileType.IMAGE;
                UploadService uploadService = App42API.buildUploadService();
                uploadService.uploadFile(new File(filePath).getName(), filePath, fileType, edtGiftDesc.getText().toString(),
                        new App42CallBack() {
                            public void onSuccess(Object response) {
                                pbUploadGiftPic.dismiss();
                                // Clears the shared selection, so a later edit does not upload the
                                // same file again.
                                main.setSelectedImg(null);
                                Upload upload = (Upload) response;
                                ArrayList<Upload.File> fileList = upload.getFileList();
                                // Each returned file sets the URL and triggers its own updateDoc,
                                // so a single uploaded file gives exactly one document update.
                                for (int i = 0; i < fileList.size(); i++) {
                                    System.out.println("fileName is :" + fileList.get(i).getName());
                                    System.out.println("fileType is :" + fileList.get(i).getType());
                                    System.out.println("fileUrl is :" + fileList.get(i).getUrl());
                                    System.out.println("Tiny Url is :" + fileList.get(i).getTinyUrl());
                                    System.out.println("fileDescription is: " + fileList.get(i).getDescription());
                                    gift.setGiftImgUrl(fileList.get(i).getUrl());
                                    JSONObject upatedDoc = parseGiftDoc(gift);
                                    updateDoc(giftID, upatedDoc);

                                }

                            }

                            // On failure only the progress dialog is closed. The gift object
                            // already holds the new form values, but nothing is stored.
                            public void onException(Exception ex) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            pbUploadGiftPic.dismiss();
                                        }
                                    });
                                    System.out.println("Exception Message" + ex.getMessage());

                                }

                            }
                        });
            }
        });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.no), null);
        builder.show();
    }

    /**
     * Shows a progress dialog, then sends the whole rebuilt document for giftID to the configured
     * database and collection. runOnUiThread runs the show at once when called from the main
     * thread, as from the update click, and posts it otherwise.
     */
    private void updateDoc(final String giftID, final JSONObject jsonObject) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    pbUploadGiftPic2 = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.saving));
                }
            });
        }
        StorageService storageService = App42API.buildStorageService();
        storageService.updateDocumentByDocId(Configuration.dbName, Configuration.collectionName, giftID, jsonObject, new App42CallBack() {
            public void onSuccess(Object response) {

                Storage storage = (Storage) response;
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());

                // Guarded because the callback can arrive after the fragment is detached; in that
                // case no toast, broadcast or dismiss happens.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.gift_updated), Toast.LENGTH_SHORT).show();
                            pbUploadGiftPic2.dismiss();
                            // Broadcast before dismiss, while getActivity is still attached.
                            updateDataBroadcast();
                            dismiss();
                        }
                    });
                }

            }

            public void onException(Exception ex) {
                // pbUploadGiftPic2 stays null if the activity was already gone when the first
                // updateDoc started.
                if (pbUploadGiftPic2 != null) {
                    pbUploadGiftPic2.dismiss();
                }
                System.out.println("Exception Message" + ex.getMessage());
            }
        });
    }

    /**
     * Any receiver registered for the "updateData" action learns of the change. Exceptions, such
     * as a null activity, are swallowed so the save flow carries on.
     */
    public void updateDataBroadcast() {
        try {
            Intent in = new Intent("updateData");
            getActivity().sendBroadcast(in);
        } catch (Exception ex) {

        }

    }

    /**
     * Always opens on today's date rather than the gift's stored expected date, and ondate writes
     * the picked value back into the field. Calendar.MONTH is zero-based like the picker's month,
     * so it passes through unchanged.
     */
    private void showExpectedDateDatePicker() {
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

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        gift = (Gift) getArguments().getSerializable("GIFT_DATA");
        Log.d("Gift name", gift.getGiftName());
        main = MainApplication.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.20f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.getAttributes().windowAnimations = R.style.Animations_Confirmation;
        window.setAttributes(windowParams);
    }

    /**
     * Builds the full stored shape: record-level fields sit at the top, and the gift's own fields
     * go into a one-element "gifts" array. Android's JSONObject.put removes a key whose value is
     * null, so null getters leave that key out. On JSONException the partly built object is still
     * returned and saved.
     */
    private JSONObject parseGiftDoc(Gift gift) {

        JSONObject json = new JSONObject();
        JSONObject giftObjects = new JSONObject();
        JSONArray arr = new JSONArray();

        try {
            json.put("transactionID", gift.getTransactionID());
            json.put("finalCharges", gift.getFinalCharges());
            json.put("buddyRelation",gift.getBuddyRelation());
            giftObjects.put("tripLat", gift.getTripLat());
            giftObjects.put("tripLng", gift.getTripLng());
            giftObjects.put("giftImgUrl", gift.getGiftImgUrl());
            json.put("successfullyDelivered", gift.getSuccessfullyDelivered());
            json.put("deliveryDate", gift.getDeliveryDate());
            json.put("approvalDate", gift.getApprovalDate());
            giftObjects.put("giftType", gift.getGiftType());
            giftObjects.put("giftDesc", gift.getGiftDesc());
            giftObjects.put("giftExpectedDate", gift.getGiftExpectedDate());
            giftObjects.put("giftBringFromLoc", gift.getGiftBringFromLoc());
            giftObjects.put("giftName", gift.getGiftName());
            giftObjects.put("giftPrice", gift.getGiftPrice());
            giftObjects.put("giftDeliverByUserName",gift.getGiftDeliverByUserName());
            giftObjects.put("travelerTripID",gift.getTravelerTripID());
            giftObjects.put("giftDeliverByName", gift.getGiftDeliverByName());
            giftObjects.put("giftApprovalImg1",gift.getGiftApprovalImg1());
            giftObjects.put("giftApprovalImg2", gift.getGiftApprovalImg2());
            giftObjects.put("giftApprovalImg3", gift.getGiftApprovalImg3());
            giftObjects.put("giftApprovalDesc", gift.getGiftApprovalDesc());
            giftObjects.put("giftApproved",gift.getGiftApproved());
            // The gift object is added to arr only here; the array is attached to json further
            // down under "gifts".
            arr.put(giftObjects);
            json.put("username", gift.getUsername());
            json.put("name", gift.getName());
            json.put("isRequestConfirmed", gift.getIsRequestConfirmed());
            json.put("dealDate", gift.getDealDate());
            json.put("type", gift.getType());
            json.put("profile_img", gift.getProfile_img());
            json.put("gifts",arr);
            Log.d("JSON", json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
