/*
 * Shows a frameless checkout dialog for a gift delivery with the gift type, the gift price, the
 * traveler commission, and a total made of the price, the commission and a fixed 1. Arguments are
 * read in onCreate, views are bound in onCreateView, and the values are formatted into them in
 * onActivityCreated, which relies on that order. Yes calls onPressYesCheckoutDialog("YES") on the
 * host activity and dismisses. No only dismisses, without notifying the activity.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.R;

public class DeliveryCheckoutFragment extends DialogFragment {

    private String applosCommision, travelerCommision, gift_url, giftType, giftPrice;
    private Button btnNo, btnYes;
    private TextView txtCommision,txtTravelerCommision, txtDeliveryType, txtDeliveryGiftPrice,txtDeliveryTotal, txtDeliveryAppFee,txtDeliveryTalrivel, txtDeliveryTraveler;
    private ImageView imgGiftCommsionImg;

    /**
     * Must be implemented by the host activity, since the Yes handler casts getActivity() to this
     * type.
     */
    public interface CloseCheckoutDialogListener {
        void onPressYesCheckoutDialog(String inputText);
        void onPresNoCheckoutDialog(String inputText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_delivery_checkout, container);

        txtDeliveryAppFee = (TextView)view.findViewById(R.id.txtDeliveryAppFee);
        txtDeliveryTalrivel = (TextView)view.findViewById(R.id.txtDeliveryTalrivel);
        txtDeliveryTraveler = (TextView)view.findViewById(R.id.txtDeliveryTraveler);
        txtDeliveryTotal = (TextView)view.findViewById(R.id.txtDeliveryTotal);
        txtDeliveryType = (TextView)view.findViewById(R.id.txtDeliveryType);
        txtDeliveryGiftPrice = (TextView)view.findViewById(R.id.txtDeliveryGiftPrice);

        btnNo = (Button)view.findViewById(R.id.btnNo);
        btnYes = (Button)view.findViewById(R.id.btnYes);

        registerEvents();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.2f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // The animation is written through the same params object, so the setAttributes call below
        // applies it together with the dim settings.
        window.getAttributes().windowAnimations = R.style.Animations_Confirmation;
        window.setAttributes(windowParams);

    }

    private void registerEvents() {
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Dismisses without calling either listener method.
                dismiss();

            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A host activity that does not implement CloseCheckoutDialogListener causes a
                // ClassCastException at this cast.
                CloseCheckoutDialogListener activity = (CloseCheckoutDialogListener) getActivity();
                activity.onPressYesCheckoutDialog("YES");
                dismiss();

            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called in onCreate so the style is set before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
        // Needs a non-null arguments bundle. Commission values arrive under COMMISION and
        // TRAVELER_COMMISION, and the price arrives under GIFT_PRICE.
        giftType = getArguments().getString("GIFT_TYPE");
        gift_url = getArguments().getString("GIFT_URL");
        applosCommision = getArguments().getString("COMMISION");
        travelerCommision = getArguments().getString("TRAVELER_COMMISION");
        giftPrice = getArguments().getString("GIFT_PRICE");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d("travelerCommision", "" + travelerCommision);
        // TRAVELER_COMMISION and GIFT_PRICE must hold numeric text. Null or non-numeric values
        // throw here or on the next line, and the views are never filled.
        String finalTraveler = String.format("%.2f", Float.parseFloat(travelerCommision));
        // Example: GIFT_PRICE "20" and TRAVELER_COMMISION "5.5" give 20 + 5.5 + 1 = 26.5, which is
        // shown as the usd string plus "26.50". Float sums can carry tiny binary errors, and the
        // two-decimal format rounds those away for ordinary prices.
        float flo_totalPrice = Float.parseFloat(giftPrice) + Float.parseFloat(travelerCommision) + 1;

        txtDeliveryTraveler.setText(getActivity().getResources().getString(R.string.usd) + finalTraveler);
        txtDeliveryType.setText(giftType);
        txtDeliveryTotal.setText(getActivity().getResources().getString(R.string.usd) + String.format("%.2f", flo_totalPrice));
        // GIFT_PRICE is parsed again here for display and formatted to two decimals, like the
        // other amounts.
        txtDeliveryGiftPrice.setText(getActivity().getResources().getString(R.string.usd) + String.format("%.2f", Float.parseFloat(giftPrice)));

    }

}
