/*
 * Shows the invite dialog and styles it from an invite scheme. onCreateView finds the views and
 * wires the buttons, then either applies a scheme this instance already holds or fetches one over
 * HTTP and applies it on the UI thread. setReferralsScheme colours and fills the views and then
 * makes the root visible, so it must run after the views are found. The close image, the close
 * text and cancelling all end in close(), which tells the static listener. Invite and Share
 * dismiss this dialog and open the next screen without calling close().
 */
package com.talrivel.reffer;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talrivel.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.http.ImageDownloadManager;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.tools.RokoColorUtils;

/**
 * The app's invite-friends screen: a dialog styled from the invite scheme of the referral settings,
 * with Invite (contacts by SMS) and Share. Closing it tells the listener given to closelisten.
 */
public class RokoInviteFriends extends DialogFragment {
    /**
     * Appended to the SDK settings' apiUrl as it stands, with no separator added.
     */
    private static final String INVITE_PAGE_SETTINGS = "/referrals/settings/invite";

    /**
     * Static, so every instance shares it and it outlives any one dialog; the last listener passed
     * to closelisten is the one close() notifies.
     */
    private static ReferClose closeListener;

    TextView headlineText;
    TextView bannerText;
    TextView closeText;
    ImageButton closeButton;
    Button inviteButton;
    Button shareButton;
    View view;

    /**
     * Null until a fetch succeeds; the fetch stores it here before calling back, so a later
     * onCreateView on the same instance applies it without another request.
     */
    private InviteFriendsScheme referralsScheme;

    /**
     * Built in onCreate with the argument 3; its only use here is loading the close-button image.
     */
    private ImageDownloadManager fetcher;

    public static void closelisten(ReferClose listener) {
        closeListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and a translucent, title-less theme, so the layout alone gives the look,
        // including the background colour set from the scheme.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
        fetcher = new ImageDownloadManager(3);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because setReferralsScheme later colours this root and sets it visible.
        view = inflater.inflate(R.layout.referrals_layout, container);
        closeButton = (ImageButton) view.findViewById(R.id.close_image_button);
        closeText = (TextView) view.findViewById(R.id.close_text);
        bannerText = (TextView) view.findViewById(R.id.banner_text);
        headlineText = (TextView) view.findViewById(R.id.headline_text);
        inviteButton = (Button) view.findViewById(R.id.invite_button);
        shareButton = (Button) view.findViewById(R.id.share_button);
        // Both close controls get the same listener; which of the two is shown is decided later by
        // the scheme.
        closeButton.setOnClickListener(onClick);
        closeText.setOnClickListener(onClick);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is dismissed before the contacts dialog opens with the same scheme,
                // which may still be null if the fetch has not returned.
                dismiss();
                InviteFriendsContacts inviteFriendsContacts = new InviteFriendsContacts(getActivity(), referralsScheme);
                inviteFriendsContacts.show(getActivity().getFragmentManager(), "roko_referrals_share");
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                InviteFriendsShare.show(getActivity());
            }
        });

        // A held scheme is applied at once; otherwise the views keep their inflated state until
        // the request answers.
        if (referralsScheme == null) {
            loadInviteSchemeFromPortal(new InviteSchemeCallback() {
                @Override
                public void success(final InviteFriendsScheme referralsScheme) {
                    // The callback may run off the main thread, hence runOnUiThread; a null
                    // activity means the fragment is detached, and then the views are not touched.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setReferralsScheme(referralsScheme);
                            }
                        });
                    }
                }
            });
        } else {
            setReferralsScheme(referralsScheme);
        }

        return view;
    }

    protected interface InviteSchemeCallback {
        void success(InviteFriendsScheme scheme);
    }

    /**
     * Builds the URL, GETs it with no parameters, parses the body as apiStatusCode plus data, and
     * keeps data as this instance's scheme before calling back.
     */
    protected void loadInviteSchemeFromPortal(final InviteSchemeCallback callback) {
        String url = RokoMobi.getSettings().apiUrl + INVITE_PAGE_SETTINGS;
        RokoHttp.GET(url, null, new ResponseCallback() {
            @Override
            public void success(Response response) {
                Log.i("loadInviteSchemeFromPortal", "success: " + response.body);
                ReferralsInviteSettingsWithApiStatus item = new Gson().fromJson(response.body, ReferralsInviteSettingsWithApiStatus.class);
                // Stored before the callback runs, so the scheme is kept even when the callback
                // finds no activity.
                referralsScheme = item.data;
                callback.success(referralsScheme);
            }

            @Override
            public void failure(Response response) {
                Log.i("loadInviteSchemeFromPortal", "failure: " + response.code);
            }

            // Gson fills these fields from the JSON keys of the same names; only data is read.
            class ReferralsInviteSettingsWithApiStatus {
                public String apiStatusCode;
                public InviteFriendsScheme data;
            }
        });
    }

    protected void setReferralsScheme(InviteFriendsScheme settings) {
        // A null scheme skips all styling but still reaches the visibility change at the end, so
        // the dialog appears with its layout defaults.
        if (settings != null) {
            if (settings.backgroundColor != null) {
                view.setBackgroundColor(RokoColorUtils.getColor(settings.backgroundColor));
            }
            // When the close button is disabled neither close control is touched, so the layout
            // decides; when enabled, useTextForCloseButton shows the text or the image and hides
            // the other.
            if (settings.actionButtons.closeButtonEnabled) {
                if (settings.actionButtons.useTextForCloseButton) {
                    closeButton.setVisibility(View.GONE);
                    closeText.setVisibility(View.VISIBLE);
                    closeText.setText(settings.actionButtons.closeButtonText);
                    closeText.setTextSize(settings.actionButtons.closeButtonTextFont.size);
                    closeText.setTextColor(RokoColorUtils.getColor(settings.actionButtons.closeButtonTextFont.color));
                } else {
                    closeText.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                    // The image comes from the first URL of the image group and is loaded into the
                    // button by fetcher.
                    fetcher.loadImage(settings.actionButtons.closeButtonImageFileGroup.getFirstUrl(), closeButton);
                }
            }
            bannerText.setText(settings.navigation.bannerText);
            bannerText.setTextSize(settings.navigation.bannerTextFont.size);
            bannerText.setTextColor(RokoColorUtils.getColor(settings.navigation.bannerTextFont.color));

            headlineText.setText(settings.headline.headlineText);
            headlineText.setTextSize(settings.headline.headlineTextFont.size);
            headlineText.setTextColor(RokoColorUtils.getColor(settings.headline.headlineTextFont.color));

            inviteButton.setText(settings.actionButtons.inviteButtonText);
            inviteButton.setBackgroundColor(RokoColorUtils.getColor(settings.actionButtons.inviteButtonColor));
            inviteButton.setTextSize(settings.actionButtons.inviteButtonTextFont.size);
            inviteButton.setTextColor(RokoColorUtils.getColor(settings.actionButtons.inviteButtonTextFont.color));
            // Shown only when enabled; when disabled its visibility is left as inflated.
            if (settings.actionButtons.shareButtonEnabled) {
                shareButton.setText(settings.actionButtons.shareButtonText);
                shareButton.setBackgroundColor(RokoColorUtils.getColor(settings.actionButtons.shareButtonColor));
                shareButton.setTextSize(settings.actionButtons.shareButtonTextFont.size);
                shareButton.setTextColor(RokoColorUtils.getColor(settings.actionButtons.shareButtonTextFont.color));
                shareButton.setVisibility(View.VISIBLE);
            }
        }
        // Runs on both paths, after any styling, so the dialog shows only once its look is
        // settled.
        view.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Dismiss first, then notify, so the listener runs with the dialog already on its way
            // out.
            dismiss();
            close();
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling, for example with Back, also reaches close(), so the listener hears of every
        // close by the user except via Invite and Share.
        close();
    }

    private static void close() {
        if (closeListener != null) {
            closeListener.close();
        }
    }

    /**
     * May be called off the main thread: the dialog is shown on the activity's UI thread. Anonymous
     * users and users without a referral code get no dialog.
     */
    public static void show(final Activity activity) {
        if (!RokoAccount.anonymous()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new instance each time, so no scheme is carried over and every show
                    // fetches it again.
                    new RokoInviteFriends().show(activity.getFragmentManager(), "roko_referrals_invite");
                }
            });
        } else {
            Log.e("RokoInviteFriends.show", "current user is anonymous");
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Checked on every show, the static helper's included: the logged-in user must have a
        // non-null referralCode.
        if (RokoAccount.getLoginUser(RokoMobi.getInstance().getApplicationContext()).referralCode != null) {
            super.show(manager, tag);
        } else {
            Log.i(tag, "current user doesn't have referral code");
        }
    }
}
