/*
 * Shows a frameless checkout dialog for a package delivery. It lists the gift type and two amount
 * lines whose text comes from fixed string resources, not from the arguments. Arguments are read
 * in onCreate, views are bound in onCreateView, and they are filled in onActivityCreated, in that
 * lifecycle order. Yes calls onPressYesPackagedCheckoutDialog("YES") on the host activity and
 * dismisses. No only dismisses.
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

public class DeliveryCheckoutPackageTypeFragment extends DialogFragment {

    private String applosCommision, travelerCommision, gift_url, giftType, giftPrice;
    private Button btnNo, btnYes;
    private TextView txtCommision, txtTravelerCommision, txtDeliveryType, txtDeliveryGiftPrice, txtDeliveryTotal, txtDeliveryTalrivel, txtDeliveryTraveler;
    private ImageView imgGiftCommsionImg;

    /**
     * The host activity must implement this interface, because the Yes handler casts getActivity()
     * to it.
     */
    public interface ClosePackagedCheckoutDialogListener {

        void onPressYesPackagedCheckoutDialog(String inputText);

        void onPresNoCheckoutDialog(String inputText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_package_checkout, container);

        txtDeliveryTalrivel = (TextView) view.findViewById(R.id.txtDeliveryTalrivel);
        txtDeliveryTraveler = (TextView) view.findViewById(R.id.txtDeliveryTraveler);
        txtDeliveryTotal = (TextView) view.findViewById(R.id.txtDeliveryTotal);
        txtDeliveryType = (TextView) view.findViewById(R.id.txtDeliveryType);

        btnNo = (Button) view.findViewById(R.id.btnNo);
        btnYes = (Button) view.findViewById(R.id.btnYes);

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
        window.getAttributes().windowAnimations = R.style.Animations_Confirmation;
        // Shares the params object with windowParams, so setAttributes below pushes the dim
        // amount, the dim flag and this animation at once.
        window.setAttributes(windowParams);

    }

    private void registerEvents() {
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Closes without calling back into the activity.
                dismiss();

            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Throws ClassCastException if the host activity does not implement
                // ClosePackagedCheckoutDialogListener.
                ClosePackagedCheckoutDialogListener activity = (ClosePackagedCheckoutDialogListener) getActivity();
                activity.onPressYesPackagedCheckoutDialog("YES");
                dismiss();

            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be set before the dialog is created, which is why it is done in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
        giftType = getArguments().getString("GIFT_TYPE");
        gift_url = getArguments().getString("GIFT_URL");
        // COMMISION and TRAVELER_COMMISION must hold numeric text, because onActivityCreated
        // parses both and throws on null or non-numeric values. GIFT_PRICE is not read by this
        // dialog.
        applosCommision = getArguments().getString("COMMISION");
        travelerCommision = getArguments().getString("TRAVELER_COMMISION");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int total = (int) Float.parseFloat(applosCommision) + (int) Float.parseFloat(travelerCommision);
        // The traveler and total lines show the usd100 and usd101 resources as they stand, so they
        // do not follow the commission arguments.
        txtDeliveryTraveler.setText(getActivity().getResources().getString(R.string.usd100));
        txtDeliveryType.setText(giftType);
        txtDeliveryTotal.setText(getActivity().getResources().getString(R.string.usd101));
    }

}
