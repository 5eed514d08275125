/*
 * Creates a standard Stripe account for an e-mail and records it in App42 storage under the
 * signed-in user. The button checks the e-mail, and connect opens the progress dialog and calls
 * Stripe on a new thread. saveAccount builds the document and inserts it, and the insert callback
 * closes the screen with the caller's result code. Every failure goes through failed, which only
 * closes the dialog and shows a message, leaving the screen open for another try.
 */
package com.talrivel.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talrivel.R;
import com.talrivel.utils.Configuration;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.stripe.exception.StripeException;
import com.stripe.model.Account;
import com.tramsun.libs.prefcompat.Pref;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the signed-in user to Stripe: creates a Stripe account for the e-mail entered and
 * stores {username, email, stripeAccountID} in Configuration.stripeCollectionName, which is what
 * the gift and trip forms look for. Once stored, ends with the result code the form passed as
 * extra RESULT_CODE (1111 gift, 2222 trip), which lets that form go on with its add.
 */
public class StripeConnectActivity extends AppCompatActivity {

    private EditText edtStripeEmail;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_connect);
        setTitle(getString(R.string.stripe_connect_title));
        edtStripeEmail = (EditText) findViewById(R.id.edtStripeEmail);
        // Starts from the e-mail stored at sign-in; the user may change it before connecting.
        edtStripeEmail.setText(Pref.getString("EMAIL_ID"));
        findViewById(R.id.btnStripeConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = edtStripeEmail.getText().toString().trim();
                if (email.isEmpty()) {
                    edtStripeEmail.setError(getString(R.string.stripe_email_required));
                } else {
                    connect(email);
                }
            }
        });
    }

    private void connect(final String email) {
        pd = ProgressDialog.show(this, "", getString(R.string.stripe_connecting));
        // Account.create is a blocking network call, so it runs off the UI thread; saveAccount is
        // started from that same worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("type", "standard");
                    params.put("email", email);
                    Account account = Account.create(params);
                    saveAccount(email, account.getId());
                } catch (StripeException e) {
                    failed();
                }
            }
        }).start();
    }

    /**
     * Pairs the new Stripe account id with USER_NAME from preferences; the e-mail stored is the
     * one typed here, not necessarily the sign-in e-mail.
     */
    private void saveAccount(String email, String accountId) {
        JSONObject doc = new JSONObject();
        try {
            doc.put("username", Pref.getString("USER_NAME"));
            doc.put("email", email);
            doc.put("stripeAccountID", accountId);
        } catch (JSONException e) {
            failed();
            return;
        }
        StorageService storageService = App42API.buildStorageService();
        storageService.insertJSONDocument(Configuration.dbName, Configuration.stripeCollectionName, doc, new App42CallBack() {
            public void onSuccess(Object response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pd.dismiss();
                        Toast.makeText(StripeConnectActivity.this, getString(R.string.stripe_connected), Toast.LENGTH_SHORT).show();
                        // Falls back to RESULT_OK when the caller gave no RESULT_CODE extra.
                        setResult(getIntent().getIntExtra("RESULT_CODE", RESULT_OK));
                        finish();
                    }
                });
            }

            public void onException(Exception ex) {
                failed();
            }
        });
    }

    /**
     * Posts to the UI thread because it is called from the Stripe worker thread and from App42
     * callbacks.
     */
    private void failed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();
                Toast.makeText(StripeConnectActivity.this, getString(R.string.stripe_connect_failed), Toast.LENGTH_LONG).show();
            }
        });
    }
}
