/*
 * Fetches one overlay or promo campaign by id from the API and renders it into views built in
 * code. onCreate lays out the empty views and issues a GET. On success, the body is parsed on the
 * main thread and handed to showOverlay or showPromo, and both go through showContent and
 * showNavigation. Images load through a single-thread ImageDownloadManager owned by this activity.
 * Any enabled navigation button, like a failed request, finishes the activity.
 */
package com.fendavan.sdk.push.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.base.ImageFileGroup;
import com.fendavan.sdk.base.TextFont;
import com.fendavan.sdk.http.ImageDownloadManager;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.push.InAppResponse;
import com.fendavan.sdk.tools.RokoColorUtils;

/**
 * Shows an overlay or a promo campaign full screen: background colour, image, message, the promo
 * code, and the enabled navigation buttons, which close it. Started with the String extra "_id" and
 * the InAppType extra "data_type". Its views are built in code.
 */
public class InAppActivity extends Activity {

    private static final String TAG = "InAppActivity";

    /**
     * Vertical container whose children are added in a fixed order: buttons, image, message, promo
     * code.
     */
    private LinearLayout root;
    private LinearLayout buttons;
    private ImageView image;
    private TextView message;
    private TextView promoCode;
    /**
     * Has one worker thread, so the main image and the button images download one after another.
     */
    private ImageDownloadManager fetcher;

    /**
     * The context may be the application or a service, so the activity starts in a new task.
     */
    public static void show(Context context, String id, InAppType type) {
        Intent intent = new Intent(context, InAppActivity.class);
        // Both extras are read back in onCreate. The type travels as a Serializable and is read
        // with getSerializableExtra.
        intent.putExtra("_id", id);
        intent.putExtra("data_type", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before RokoMobi.getSettings is read for apiUrl below.
        RokoMobi.start(getApplicationContext());
        fetcher = new ImageDownloadManager(1);
        // 16 dp converted to pixels: at density 2.0 this is 32 px of padding on each side.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        image = new ImageView(this);
        image.setAdjustViewBounds(true);
        // Hidden until showContent finds an image URL, so a campaign without an image leaves no
        // empty space.
        image.setVisibility(View.GONE);
        message = new TextView(this);
        promoCode = new TextView(this);
        promoCode.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(promoCode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // A missing or different type counts as not promo and takes the overlay path.
        final boolean promo = InAppType.TYPE_PROMO.equals(getIntent().getSerializableExtra("data_type"));
        // Example: overlay id "42" requests apiUrl + "/overlays/42", and a promo requests apiUrl +
        // "/promo/campaigns/42". A missing id is appended as "null".
        String url = RokoMobi.getSettings().apiUrl + (promo ? "/promo/campaigns/" : "/overlays/") + getIntent().getStringExtra("_id");
        RokoHttp.GET(url, new ResponseCallback() {
            @Override
            public void success(final Response response) {
                // RokoHttp calls back on a worker thread, so parsing and all view changes are
                // posted to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (promo) {
                            showPromo(new Gson().fromJson(response.body, RespPromoCampaign.class));
                        } else {
                            showOverlay(new Gson().fromJson(response.body, InAppResponse.class));
                        }
                    }
                });
            }

            @Override
            public void failure(Response response) {
                // Response.toString includes both the code and the body, or the error text for
                // code 0.
                Log.w(TAG, "cannot load " + response);
                finish();
            }
        });
    }

    private void showOverlay(InAppResponse overlay) {
        // Without data nothing is filled in, and the activity stays open with its empty views.
        if (overlay == null || overlay.data == null) {
            return;
        }
        InAppResponse.OverlayPreview preview = overlay.data.preview;
        // An overlay takes its background from data, whereas a promo takes it from its preview.
        root.setBackgroundColor(overlay.data.getBackgroundColor());
        if (preview != null) {
            // When showImage is false, null is passed, so the image view stays hidden.
            showContent(preview.showImage ? preview.imageFileGroup : null, preview.messageText, preview.messageTextFont,
                    preview.getMessageTextAlignment());
        }
        showNavigation(overlay.data.navigation);
    }

    private void showPromo(RespPromoCampaign campaign) {
        if (campaign == null || campaign.data == null || campaign.data.preview == null) {
            return;
        }
        RespPromoCampaign.PromoPreview preview = campaign.data.preview;
        root.setBackgroundColor(preview.getBackgroundColor());
        showContent(preview.showImage ? preview.imageFileGroup : null, preview.messageText, preview.messageTextFont,
                preview.getMessageTextAlignment());
        // Set even when null, which shows empty text. The promo code font applies only to this
        // view.
        promoCode.setText(campaign.data.promoCode);
        applyFont(promoCode, preview.promoCodeFont);
        showNavigation(preview.navigation);
    }

    private void showContent(ImageFileGroup imageFileGroup, String text, TextFont font, int gravity) {
        // Only a group with a usable first URL makes the image visible and starts its download.
        if (imageFileGroup != null && imageFileGroup.getFirstUrl() != null) {
            image.setVisibility(View.VISIBLE);
            fetcher.loadImage(imageFileGroup.getFirstUrl(), image);
        }
        message.setText(text);
        // The alignment value from the preview is used directly as Android gravity flags.
        message.setGravity(gravity);
        // A null font keeps the TextView's default size and colour.
        applyFont(message, font);
    }

    private void showNavigation(InAppResponse.InAppNavigation navigation) {
        if (navigation == null) {
            return;
        }
        // Left is added before right. The container's END gravity packs both against the end edge.
        for (InAppResponse.NaviButton naviButton : new InAppResponse.NaviButton[]{navigation.leftButton, navigation.rightButton}) {
            if (naviButton == null || !naviButton.enabled) {
                continue;
            }
            View button;
            // A button with an image URL becomes an ImageView. Otherwise it is a Button labelled
            // with its action text.
            if (naviButton.imageFileGroup != null && naviButton.imageFileGroup.getFirstUrl() != null) {
                button = new ImageView(this);
                fetcher.loadImage(naviButton.imageFileGroup.getFirstUrl(), (ImageView) button);
            } else {
                button = new Button(this);
                ((Button) button).setText(naviButton.action);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every button, whatever its action, only closes the screen.
                    finish();
                }
            });
            buttons.addView(button);
        }
    }

    private static void applyFont(TextView view, TextFont font) {
        if (font != null) {
            // Size is taken in sp, so it scales with the user's font setting. The colour string is
            // converted by RokoColorUtils.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.size);
            view.setTextColor(RokoColorUtils.getColor(font.color));
        }
    }
}
