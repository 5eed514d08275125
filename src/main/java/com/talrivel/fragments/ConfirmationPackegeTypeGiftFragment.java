/*
 * Shows a frameless dialog with a gift's type, its image, and the CHARGES argument formatted as
 * both the commission and the total. Arguments are read in onCreate, views are bound in
 * onCreateView, and the text and image are filled in onActivityCreated, which depends on that
 * lifecycle order. Pressing Yes calls onPay("Pay") on the host activity and then dismisses.
 * Pressing No only dismisses.
 */
package com.talrivel.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.R;
import com.squareup.picasso.Picasso;

public class ConfirmationPackegeTypeGiftFragment extends DialogFragment  {

    private String applosCommision, travelerCommision, gift_url, giftType, giftPrice;
    private Button btnNo, btnYes;
    private TextView txtCommision, txtTravelerCommision, txtgiftType, txtgiftPrice, txtTotal;
    private ImageView imgGiftCommsionImg;

    /**
     * The host activity must implement this, because the Yes handler casts getActivity() to it. A
     * host without it raises ClassCastException on that press.
     */
    public interface PackageTypeCloseDialogListener {
        void onPay(String inputText);
        void onCancel(String inputText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_package_type_confirmation, container);
        txtCommision = (TextView)view.findViewById(R.id.txtCommision);
        txtgiftType = (TextView)view.findViewById(R.id.txtgiftType);
        txtTotal = (TextView)view.findViewById(R.id.txtTotal);
        imgGiftCommsionImg = (ImageView)view.findViewById(R.id.imgGiftCommsionImg);

        btnNo = (Button)view.findViewById(R.id.btnNo);
        btnYes = (Button)view.findViewById(R.id.btnYes);

        registerEvents();
        return view;
    }

    private void registerEvents() {
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // No closes the dialog without notifying the activity, so onCancel is not reached
                // from this handler.
                dismiss();

            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PackageTypeCloseDialogListener activity = (PackageTypeCloseDialogListener) getActivity();
                activity.onPay("Pay");
                dismiss();

            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run here, before the dialog is built, for the frameless style and theme
        // to take effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
        // The fragment must be created with an arguments bundle, or getArguments() returns null
        // and this throws. A key that is absent yields a null string.
        gift_url = getArguments().getString("GIFT_URL");
        applosCommision = getArguments().getString("CHARGES");
        giftType = getArguments().getString("GIFT_TYPE");
        giftPrice = getArguments().getString("GIFT_PRICE");

    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.2f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // getAttributes() returns the same params object held in windowParams, so setAttributes
        // below applies the dim amount, the dim flag and this animation together.
        window.getAttributes().windowAnimations = R.style.Animations_Confirmation;
        window.setAttributes(windowParams);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Example: CHARGES "12.5" shows as the usd string followed by "12.50". A null or
        // non-numeric CHARGES throws here. %.2f rounds to two places using the default locale's
        // decimal mark.
        txtCommision.setText(getActivity().getResources().getString(R.string.usd) + String.format("%.2f", Float.parseFloat(applosCommision)));

        txtgiftType.setText(giftType);
        // The total is the same CHARGES value. No gift price is added to it here.
        txtTotal.setText(getActivity().getResources().getString(R.string.usd) + String.format("%.2f", Float.parseFloat(applosCommision)));

        try {
            // Picasso shows blankgift until the image arrives, then centre-crops it to 500 by 500
            // pixels. Any exception while starting the load is swallowed, and the view keeps its
            // placeholder or current content.
            Picasso.with(getActivity()).load(gift_url).placeholder(R.drawable.blankgift).centerCrop().resize(500 , 500).into(imgGiftCommsionImg);
        } catch (Exception e) {

        }

    }

}
