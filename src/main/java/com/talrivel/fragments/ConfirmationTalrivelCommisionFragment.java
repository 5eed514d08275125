/*
 * A framed confirmation dialog that shows a gift's image, type and price and a commission amount,
 * which it also shows as the total. It reads all its values from the arguments in onCreate,
 * inflates and wires the views in onCreateView, and fills them in onActivityCreated. Yes reports
 * "YES" to the host activity through CloseDialogListener and closes the dialog, and No only closes
 * it.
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

public class ConfirmationTalrivelCommisionFragment extends DialogFragment {
    private TextView txtCommision;
    private TextView txtTravelerCommision;
    private TextView txtTotal;
    private TextView txtgiftType;
    private TextView txtgiftPrice;
    private Button btnNo, btnYes;

    private String travelerCommision;
    /**
     * Read from the "COMMISION" argument and shown in both the commission and the total views.
     */
    private double applosCommision;
    private String gift_url;
    private ImageView imgGiftCommsionImg;
    private String giftType;
    private String giftPrice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirm_talrivel_payment_fragment, container);
        txtCommision = (TextView) view.findViewById(R.id.txtCommision);
        txtgiftType = (TextView) view.findViewById(R.id.txtgiftType);
        txtgiftPrice = (TextView) view.findViewById(R.id.txtgiftPrice);
        txtTotal = (TextView) view.findViewById(R.id.txtTotal);
        imgGiftCommsionImg = (ImageView) view.findViewById(R.id.imgGiftCommsionImg);
        btnNo = (Button) view.findViewById(R.id.btnNo);
        btnYes = (Button) view.findViewById(R.id.btnYes);
        registerEvents();
        return view;
    }

    private void registerEvents() {
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The host activity must implement CloseDialogListener, or the cast throws
        // ClassCastException when Yes is pressed.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CloseDialogListener) getActivity()).onPressYes("YES");
                dismiss();
            }
        });
    }

    /**
     * Only onPressYes is called from this dialog.
     */
    public interface CloseDialogListener {
        public void onPressYes(String dismiss);

        public void onPresNo(String dismiss);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
        // Arguments must be set before the dialog is shown; without them getArguments returns null
        // and these reads throw.
        gift_url = getArguments().getString("GIFT_URL");
        applosCommision = getArguments().getDouble("COMMISION");
        giftType = getArguments().getString("GIFT_TYPE");
        giftPrice = getArguments().getString("GIFT_PRICE");
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // A dim of 0.20 darkens the screen behind the dialog only slightly; FLAG_DIM_BEHIND is
        // needed for the dim to apply.
        windowParams.dimAmount = 0.20f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.getAttributes().windowAnimations = R.style.Animations_Confirmation;
        window.setAttributes(windowParams);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // "%.2f" always prints two decimals, so a commission of 7.5 shows as 7.50 after the
        // currency label.
        txtCommision.setText(getActivity().getResources().getString(R.string.usd) + String.format("%.2f", applosCommision));
        txtTotal.setText(getActivity().getResources().getString(R.string.usd) + String.format("%.2f", applosCommision));
        txtgiftType.setText(giftType);
        // GIFT_PRICE arrives as a string and must be numeric; a null or non-numeric value makes
        // parseFloat throw.
        txtgiftPrice.setText(getActivity().getResources().getString(R.string.usd) + String.format("%.2f", Float.parseFloat(giftPrice)));
        try {
            // The blank gift placeholder is shown while loading, and the image is center-cropped
            // to 500 by 500; any exception here is ignored, so the dialog still shows.
            Picasso.with(getActivity()).load(gift_url).placeholder(R.drawable.blankgift).centerCrop().resize(500, 500).into(imgGiftCommsionImg);

        } catch (Exception e) {

        }
    }
}
