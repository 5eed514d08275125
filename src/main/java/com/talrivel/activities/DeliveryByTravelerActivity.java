/*
 * Takes a gift owner through approving a delivery as a chain of asynchronous steps, each started
 * from the previous step's callback. onCreate loads the traveller's avatar and the gift document;
 * showGift fills the fields that the fee methods and recordDelivery read later. A Yes in the
 * confirmation dialog calls pay(true), which looks up both Stripe accounts and charges the fee;
 * once that is paid the checkout dialog opens, and its Yes calls pay(false) to run the second
 * charge, then recordDelivery and recordTrip. pd is created in pay and dismissed by whichever step
 * ends or hands on the chain.
 */
package com.talrivel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.R;
import com.talrivel.fragments.ConfirmationPackegeTypeGiftFragment;
import com.talrivel.fragments.ConfirmationTalrivelCommisionFragment;
import com.talrivel.fragments.DeliveryCheckoutFragment;
import com.talrivel.fragments.DeliveryCheckoutPackageTypeFragment;
import com.talrivel.utils.Configuration;
import com.talrivel.utils.MainApplication;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.storage.Query;
import com.shephertz.app42.paas.sdk.android.storage.QueryBuilder;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.squareup.picasso.Picasso;
import com.stripe.exception.StripeException;
import com.stripe.model.Charge;
import com.tramsun.libs.prefcompat.Pref;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gift owner's delivery screen (extras TRIP_ID, GIFT_ID, DELIVERY_BOY_PIC = the traveller's
 * user name). Shows the traveller's proof of purchase; "Approve and pay" runs the confirmation
 * dialog, whose Yes charges the owner Talrivel's fee through Stripe; once that is paid, the checkout
 * dialog's Yes charges the traveller's part plus the app fee to the traveller's account and, once
 * that is paid, records the delivery on the gift (giftApproved, successfullyDelivered, dates,
 * transactionID, finalCharges) and on the trip.
 * Souvenir: Talrivel 15% and traveller 19% of the price, the traveller's part includes the price.
 * Package: Talrivel 49, traveller 100. Both add an app fee of 1.
 */
public class DeliveryByTravelerActivity extends AppCompatActivity implements
        ConfirmationTalrivelCommisionFragment.CloseDialogListener,
        ConfirmationPackegeTypeGiftFragment.PackageTypeCloseDialogListener,
        DeliveryCheckoutFragment.CloseCheckoutDialogListener,
        DeliveryCheckoutPackageTypeFragment.ClosePackagedCheckoutDialogListener {

    /**
     * The shares are fractions of the gift price and APP_FEE is in dollars; only the checkout
     * charge adds APP_FEE. For a souvenir priced 50, the fee is 7.50 and the traveller's share is
     * 9.50.
     */
    private static final double TALRIVEL_SHARE = 0.15, TRAVELER_SHARE = 0.19, APP_FEE = 1;
    /**
     * Flat dollar amounts used for every gift whose type is not "Souvenir".
     */
    private static final double PACKAGE_TALRIVEL_FEE = 49, PACKAGE_TRAVELER_FEE = 100;

    /**
     * travelerName comes from the DELIVERY_BOY_PIC extra and is used as a user name for both the
     * avatar and the Stripe lookup; username is the signed-in owner from preferences.
     */
    private String tripID, giftID, travelerName, username;
    private String giftType, giftPrice, giftImgUrl, proofImg;
    /**
     * The whole stored gift document, kept so that recordDelivery can change fields and write it
     * back in full.
     */
    private JSONObject giftDoc;
    private TextView txtDeliveryGift, txtDeliveryProofDesc, txtDeliveryStatus;
    private ImageView imgDeliveryProof;
    private CircleImageView imgDeliveryTraveler;
    private Button btnDeliveryPay;
    private StorageService storageService;
    /**
     * Created in pay; dismissed by failed, by the step that opens the checkout dialog, or by the
     * final success.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_by_traveler);
        setTitle(getString(R.string.delivery_title));
        tripID = getIntent().getStringExtra("TRIP_ID");
        giftID = getIntent().getStringExtra("GIFT_ID");
        travelerName = getIntent().getStringExtra("DELIVERY_BOY_PIC");
        username = Pref.getString("USER_NAME");
        imgDeliveryTraveler = (CircleImageView) findViewById(R.id.imgDeliveryTraveler);
        txtDeliveryGift = (TextView) findViewById(R.id.txtDeliveryGift);
        txtDeliveryProofDesc = (TextView) findViewById(R.id.txtDeliveryProofDesc);
        txtDeliveryStatus = (TextView) findViewById(R.id.txtDeliveryStatus);
        imgDeliveryProof = (ImageView) findViewById(R.id.imgDeliveryProof);
        btnDeliveryPay = (Button) findViewById(R.id.btnDeliveryPay);
        ((TextView) findViewById(R.id.txtDeliveryTraveler)).setText(travelerName);
        imgDeliveryTraveler.setImageResource(R.drawable.blank_profile);
        // Stays disabled until showGift finds a proof image on a gift that has not been delivered.
        btnDeliveryPay.setEnabled(false);
        btnDeliveryPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmation();
            }
        });
        imgDeliveryProof.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The proof URL is handed over through the application object, not the Intent.
                MainApplication.getInstance().setGiftpic1(proofImg);
                startActivity(new Intent(DeliveryByTravelerActivity.this, FullImageViewActivity.class)
                        .putExtra("IMG_TYPE", "serverImg"));
            }
        });
        storageService = App42API.buildStorageService();
        // Runs alongside the gift load; if it fails, the blank profile picture set above stays.
        App42API.buildAvatarService().getCurrentAvatar(travelerName, new App42CallBack() {
            public void onSuccess(final Object response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Picasso's into() must run on the main thread, hence the runOnUiThread.
                        Picasso.with(DeliveryByTravelerActivity.this).load(((Avatar) response).getURL())
                                .placeholder(R.drawable.blank_profile).into(imgDeliveryTraveler);
                    }
                });
            }

            public void onException(Exception ex) {
                // 4702: no picture, the placeholder stays
            }
        });
        loadGift();
    }

    private void loadGift() {
        storageService.findDocumentById(Configuration.dbName, Configuration.collectionName, giftID, new App42CallBack() {
            public void onSuccess(Object response) {
                // Only the first document returned is read.
                final String json = ((Storage) response).getJsonDocList().get(0).getJsonDoc();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showGift(json);
                    }
                });
            }

            public void onException(Exception ex) {
                // showStatus rather than failed, because no progress dialog exists yet at this
                // point.
                showStatus(R.string.delivery_load_failed);
            }
        });
    }

    private void showGift(String json) {
        try {
            giftDoc = new JSONObject(json);
            // Only the first entry of "gifts" is read; if any field below is missing, a
            // JSONException shows the load-failed status and the pay button stays disabled.
            JSONObject gift = giftDoc.getJSONArray("gifts").getJSONObject(0);
            giftType = gift.getString("giftType");
            giftPrice = gift.getString("giftPrice");
            giftImgUrl = gift.getString("giftImgUrl");
            proofImg = gift.getString("giftApprovalImg1");
            txtDeliveryGift.setText(getString(R.string.delivery_gift, gift.getString("giftName"), giftType,
                    String.format(Locale.US, "%.2f", Double.parseDouble(giftPrice))));
            txtDeliveryProofDesc.setText(gift.getString("giftApprovalDesc"));
            if (!proofImg.isEmpty()) {
                Picasso.with(this).load(proofImg).placeholder(R.drawable.blankgift).into(imgDeliveryProof);
            }
            // Checked first, so a delivered gift never re-enables the button even when it has a
            // proof image.
            if (giftDoc.getInt("successfullyDelivered") == 1) {
                txtDeliveryStatus.setText(getString(R.string.delivery_done));
            } else if (proofImg.isEmpty()) {
                txtDeliveryStatus.setText(getString(R.string.delivery_no_proof));
            } else {
                txtDeliveryStatus.setText(getString(R.string.delivery_ready));
                btnDeliveryPay.setEnabled(true);
            }
        } catch (JSONException e) {
            txtDeliveryStatus.setText(getString(R.string.delivery_load_failed));
        }
    }

    private boolean isSouvenir() {
        // Any other giftType, including null, is priced as a package.
        return "Souvenir".equals(giftType);
    }

    private double price() {
        return Double.parseDouble(giftPrice);
    }

    private double talrivelFee() {
        // Souvenir priced 50: 50 * 0.15 = 7.5; package: 49.
        return isSouvenir() ? price() * TALRIVEL_SHARE : PACKAGE_TALRIVEL_FEE;
    }

    /** What the traveller gets (stored as finalCharges): the price plus 19% for a souvenir, 100 for a package. */
    private double travelerPart() {
        // Souvenir priced 50: 50 + 9.5 = 59.5; package: 100.
        return isSouvenir() ? price() + price() * TRAVELER_SHARE : PACKAGE_TRAVELER_FEE;
    }

    private Bundle dialogArgs() {
        Bundle args = new Bundle();
        args.putString("GIFT_URL", giftImgUrl);
        args.putString("GIFT_TYPE", giftType);
        args.putString("GIFT_PRICE", giftPrice);
        return args;
    }

    /**
     * The two confirmation dialogs take the fee under different keys and types: a double under
     * COMMISION for a souvenir, and a string such as "49.0" under CHARGES for a package.
     */
    private void showConfirmation() {
        Bundle args = dialogArgs();
        DialogFragment dialog;
        if (isSouvenir()) {
            args.putDouble("COMMISION", talrivelFee());
            dialog = new ConfirmationTalrivelCommisionFragment();
        } else {
            args.putString("CHARGES", String.valueOf(talrivelFee()));
            dialog = new ConfirmationPackegeTypeGiftFragment();
        }
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "confirmation");
    }

    private void showCheckout() {
        Bundle args = dialogArgs();
        // For a souvenir, TRAVELER_COMMISION is only the share without the price (for example
        // "9.5"); for a package it is "100.0".
        args.putString("COMMISION", String.valueOf(talrivelFee()));
        DialogFragment dialog;
        if (isSouvenir()) {
            args.putString("TRAVELER_COMMISION", String.valueOf(price() * TRAVELER_SHARE));
            dialog = new DeliveryCheckoutFragment();
        } else {
            args.putString("TRAVELER_COMMISION", String.valueOf(PACKAGE_TRAVELER_FEE));
            dialog = new DeliveryCheckoutPackageTypeFragment();
        }
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "checkout");
    }

    @Override
    public void onPressYes(String dismiss) {
        // Each Yes from a confirmation dialog starts the fee step, and each Yes from a checkout
        // dialog (below) starts the final charge.
        pay(true);
    }

    @Override
    public void onPay(String inputText) {
        pay(true);
    }

    @Override
    public void onPressYesCheckoutDialog(String inputText) {
        pay(false);
    }

    @Override
    public void onPressYesPackagedCheckoutDialog(String inputText) {
        pay(false);
    }

    /**
     * The No and cancel callbacks do nothing, so the button stays enabled and the owner can start
     * again.
     */
    @Override
    public void onPresNo(String dismiss) {
    }

    @Override
    public void onCancel(String inputText) {
    }

    @Override
    public void onPresNoCheckoutDialog(String inputText) {
    }

    /** Finds both Stripe accounts (owner pays, traveller gets paid), then charges Talrivel's FEE or the checkout. */
    private void pay(final boolean fee) {
        pd = ProgressDialog.show(this, "", getString(R.string.delivery_paying));
        // One OR query fetches the Stripe documents of both the owner and the traveller.
        Query q1 = QueryBuilder.build("username", username, QueryBuilder.Operator.EQUALS);
        Query q2 = QueryBuilder.build("username", travelerName, QueryBuilder.Operator.EQUALS);
        Query query = QueryBuilder.compoundOperator(q1, QueryBuilder.Operator.OR, q2);
        storageService.findDocumentsByQuery(Configuration.dbName, Configuration.stripeCollectionName, query, new App42CallBack() {
            public void onSuccess(Object response) {
                ArrayList<Storage.JSONDocument> jsonDocList = ((Storage) response).getJsonDocList();
                String ownerAccount = null, travelerAccount = null;
                try {
                    for (int i = 0; i < jsonDocList.size(); i++) {
                        JSONObject doc = new JSONObject(jsonDocList.get(i).getJsonDoc());
                        // Any document not owned by username is taken as the traveller's; when
                        // several match, the last one read wins.
                        if (doc.getString("username").equals(username)) {
                            ownerAccount = doc.getString("stripeAccountID");
                        } else {
                            travelerAccount = doc.getString("stripeAccountID");
                        }
                    }
                } catch (JSONException e) {
                    // A parse error clears ownerAccount so that the missing-account path below is
                    // taken.
                    ownerAccount = null;
                }
                // Both accounts are required even for the fee charge, which uses only the owner's
                // account.
                if (ownerAccount == null || travelerAccount == null) {
                    failed(R.string.delivery_stripe_missing);
                } else {
                    charge(ownerAccount, travelerAccount, fee);
                }
            }

            public void onException(Exception ex) {
                failed(R.string.delivery_stripe_missing);
            }
        });
    }

    private void charge(final String ownerAccount, final String travelerAccount, final boolean fee) {
        // Charge.create makes a blocking network request, which Android does not allow on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    // The amount is in cents. For a souvenir priced 50, the fee step charges 750
                    // and the checkout step charges (59.5 + 1) * 100 = 6050; for a package, 4900
                    // and 10100.
                    params.put("amount", Math.round((fee ? talrivelFee() : travelerPart() + APP_FEE) * 100));
                    params.put("currency", "usd");
                    params.put("description", "Talrivel gift " + giftID);
                    params.put("source", ownerAccount);
                    if (!fee) {
                        // Only the checkout charge names the traveller's account as the
                        // destination.
                        params.put("destination", travelerAccount);
                    }
                    Charge charge = Charge.create(params);
                    if (Boolean.TRUE.equals(charge.getPaid()) && fee) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Dismissed here because pay(false) will show a new progress
                                // dialog when the checkout Yes arrives.
                                pd.dismiss();
                                showCheckout();
                            }
                        });
                    } else if (Boolean.TRUE.equals(charge.getPaid())) {
                        // Still on the worker thread; recordDelivery only changes giftDoc and
                        // starts an asynchronous App42 update.
                        recordDelivery(charge.getId());
                    } else {
                        failed(R.string.delivery_unpaid);
                    }
                } catch (StripeException e) {
                    failed(R.string.delivery_pay_failed);
                }
            }
        }).start();
    }

    private void recordDelivery(String transactionID) {
        // Uses the device's default time zone and locale; the same string is written to both the
        // gift and the trip.
        final String today = new SimpleDateFormat("MM-dd-yy").format(new Date());
        try {
            giftDoc.put("successfullyDelivered", 1);
            giftDoc.put("deliveryDate", today);
            giftDoc.put("approvalDate", today);
            giftDoc.put("transactionID", transactionID);
            // finalCharges leaves out the app fee: a souvenir priced 50 stores "59.50".
            giftDoc.put("finalCharges", String.format(Locale.US, "%.2f", travelerPart()));
            // giftApproved goes on the nested gift entry, while the other flags go on the top
            // level of the document.
            giftDoc.getJSONArray("gifts").getJSONObject(0).put("giftApproved", 1);
        } catch (JSONException e) {
            failed(R.string.delivery_record_failed);
            return;
        }
        // The full giftDoc replaces the stored document with id giftID.
        storageService.updateDocumentByDocId(Configuration.dbName, Configuration.collectionName, giftID, giftDoc, new App42CallBack() {
            public void onSuccess(Object response) {
                // The trip is updated only after the gift update succeeds.
                recordTrip(today);
            }

            public void onException(Exception ex) {
                failed(R.string.delivery_record_failed);
            }
        });
    }

    private void recordTrip(final String today) {
        // The trip document is read fresh from the same collection so that only its delivery
        // fields change.
        storageService.findDocumentById(Configuration.dbName, Configuration.collectionName, tripID, new App42CallBack() {
            public void onSuccess(Object response) {
                JSONObject trip;
                try {
                    trip = new JSONObject(((Storage) response).getJsonDocList().get(0).getJsonDoc());
                    trip.put("successfullyDelivered", 1);
                    trip.put("deliveryDate", today);
                    trip.put("approvalDate", today);
                } catch (JSONException e) {
                    failed(R.string.delivery_record_failed);
                    return;
                }
                storageService.updateDocumentByDocId(Configuration.dbName, Configuration.collectionName, tripID, trip, new App42CallBack() {
                    public void onSuccess(Object response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                                // After both documents are written, the button is disabled and the
                                // status matches what showGift shows for a delivered gift.
                                btnDeliveryPay.setEnabled(false);
                                txtDeliveryStatus.setText(getString(R.string.delivery_done));
                                Toast.makeText(DeliveryByTravelerActivity.this, getString(R.string.delivery_done), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    public void onException(Exception ex) {
                        failed(R.string.delivery_record_failed);
                    }
                });
            }

            public void onException(Exception ex) {
                failed(R.string.delivery_record_failed);
            }
        });
    }

    /**
     * Called from App42 callbacks and from the charge thread, so it posts to the UI thread; it
     * expects pd to have been created by pay.
     */
    private void failed(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();
                txtDeliveryStatus.setText(getString(message));
                Toast.makeText(DeliveryByTravelerActivity.this, getString(message), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used before any payment starts, so it leaves pd alone.
     */
    private void showStatus(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtDeliveryStatus.setText(getString(message));
            }
        });
    }
}
