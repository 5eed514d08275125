/*
 * Shows a full-screen invite dialog whose colors, texts, fonts and close control are styled from a
 * scheme fetched from the API. onCreateView inflates the layout and wires the buttons, then
 * applies a scheme already held or requests one; the request stores the parsed scheme in the field
 * and applies it on the UI thread. The invite button dismisses this dialog and opens the contacts
 * dialog with that scheme, and the share button dismisses it and opens the share flow.
 * show(Activity) turns away anonymous users, and the overridden show(FragmentManager, String)
 * turns away users without a referral code.
 */
package com.fendavan.sdk.referrals.invite;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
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
import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.http.ImageDownloadManager;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.tools.RokoColorUtils;

public class RokoInviteFriends extends DialogFragment {
    private static final String INVITE_PAGE_SETTINGS = "/referrals/settings/invite";

    TextView headlineText;
    TextView bannerText;
    TextView closeText;
    ImageButton closeButton;
    Button inviteButton;
    Button shareButton;
    View view;

    private InviteFriendsScheme referralsScheme;

    private ImageDownloadManager fetcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame over a translucent, untitled theme, so only the inflated layout is drawn and
        // setReferralsScheme can color it.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
        // Created here, before onCreateView, because setReferralsScheme may need it to load the
        // close image.
        fetcher = new ImageDownloadManager(3);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.referrals_layout, container);
        closeButton = (ImageButton) view.findViewById(R.id.close_image_button);
        closeText = (TextView)view.findViewById(R.id.close_text);
        bannerText = (TextView) view.findViewById(R.id.banner_text);
        headlineText = (TextView) view.findViewById(R.id.headline_text);
        inviteButton = (Button) view.findViewById(R.id.invite_button);
        shareButton = (Button) view.findViewById(R.id.share_button);
        // Both close controls share one listener, so whichever one setReferralsScheme makes
        // visible dismisses the dialog.
        closeButton.setOnClickListener(onClick);
        closeText.setOnClickListener(onClick);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The scheme handed on is still null if the request started in onCreateView has
                // not returned yet.
                new InviteFriendsContacts(getActivity(), referralsScheme).show(getActivity().getFragmentManager(), "roko_referrals_share");
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                InviteFriendsShare.show(getActivity());
            }
        });

        // The field is only set by the request's success path, so a fresh instance always fetches,
        // while a view rebuilt after a completed fetch reuses the stored scheme.
        if (referralsScheme == null) {
            loadInviteSchemeFromPortal(new InviteSchemeCallback() {
                @Override
                public void success(final InviteFriendsScheme referralsScheme) {
                    // The fragment may be detached by the time the response arrives, so nothing is
                    // applied then; otherwise the work is posted to the UI thread because views
                    // may only be changed there.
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
     * Joins the configured API base URL with the invite settings path and sends a GET with no
     * parameters. On failure only the code is logged and the callback is never called, so the
     * dialog keeps its layout defaults.
     */
    protected void loadInviteSchemeFromPortal(final InviteSchemeCallback callback) {
        String url = RokoMobi.getSettings().apiUrl + INVITE_PAGE_SETTINGS;
        RokoHttp.GET(url, null, new ResponseCallback() {
            @Override
            public void success(Response response) {
                Log.i("loadInviteSchemeFromPortal", "success: " + response.body);
                // The body is a wrapper with a status code and a data object; only data is kept.
                ReferralsInviteSettingsWithApiStatus item = new Gson().fromJson(response.body, ReferralsInviteSettingsWithApiStatus.class);
                referralsScheme = item.data;
                callback.success(referralsScheme);
            }

            @Override
            public void failure(Response response) {
                Log.i("loadInviteSchemeFromPortal", "failure: " + response.code);
            }

            class ReferralsInviteSettingsWithApiStatus {
                public String apiStatusCode;
                public InviteFriendsScheme data;
            }
        });
    }

    /**
     * With a non-null scheme, its nested actionButtons, navigation and headline objects and their
     * font objects are dereferenced without checks, so they must be present; only backgroundColor
     * is optional. When the close button is disabled, neither close control's visibility is
     * changed. The share button is made visible only when enabled and is never hidden here.
     */
    protected void setReferralsScheme(InviteFriendsScheme settings) {
        if (settings != null) {
            if (settings.backgroundColor != null) {
                view.setBackgroundColor(RokoColorUtils.getColor(settings.backgroundColor));
            }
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
            if (settings.actionButtons.shareButtonEnabled) {
                shareButton.setText(settings.actionButtons.shareButtonText);
                shareButton.setBackgroundColor(RokoColorUtils.getColor(settings.actionButtons.shareButtonColor));
                shareButton.setTextSize(settings.actionButtons.shareButtonTextFont.size);
                shareButton.setTextColor(RokoColorUtils.getColor(settings.actionButtons.shareButtonTextFont.color));
                shareButton.setVisibility(View.VISIBLE);
            }
        }
        // Also runs for a null scheme, so the view is shown with whatever the layout defines.
        view.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Two gates apply: this one refuses anonymous users, and the overridden show below then
     * requires a referral code.
     */
    public static void show(Activity activity) {
        if (!RokoAccount.anonymous()) {
            new RokoInviteFriends().show(activity.getFragmentManager(), "roko_referrals_invite");
        } else {
            Log.e("RokoInviteFriends.show", "current user is anonymous");
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The login user is read through the SDK instance's application context; with no referral
        // code the dialog is never added and the tag is only logged.
        if (RokoAccount.getLoginUser(RokoMobi.getInstance().getApplicationContext()).referralCode != null) {
            super.show(manager, tag);
        } else {
            Log.i(tag, "current user doesn't have referral code");
        }
    }
}
