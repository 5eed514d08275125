/*
 * Shows a translucent dialog that invites friends to the app through share channels configured by
 * a share scheme. The scheme either comes from the public field set before the dialog is shown or
 * is fetched from the portal settings endpoint and parsed with Gson; setShareScheme then styles
 * the background, preview, close and done controls and fills a grid of enabled channels. Tapping a
 * channel calls send, which picks a handler (email, SMS, Facebook, Twitter or clipboard) from the
 * channel type string and then dismisses the dialog. Each network-backed handler asks RokoLinks
 * for a referral link tied to the logged-in user's code. It then builds message text from the
 * channel's texts, the caller's text and contentURL, hands an intent to RokoIntentUtil and logs a
 * share event through shareCompleteForChannel. send reads referralsShareScheme, which both load
 * paths fill before the channel grid is built.
 */
package com.talrivel.reffer;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.R;
import com.google.gson.Gson;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.base.Navigation;
import com.fendavan.sdk.base.Preview;
import com.fendavan.sdk.base.RokoReferralsChannel;
import com.fendavan.sdk.http.ImageDownloadManager;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.links.ResponseCreateLink;
import com.fendavan.sdk.links.RokoLinkType;
import com.fendavan.sdk.links.RokoLinks;
import com.fendavan.sdk.referrals.RokoReferrals;
import com.fendavan.sdk.referrals.invite.InviteFriendsShareChannelAdapter;
import com.fendavan.sdk.referrals.invite.InviteFriendsShareChannelType;
import com.fendavan.sdk.referrals.invite.InviteFriendsShareScheme;
import com.fendavan.sdk.share.RokoShareChannelType;
import com.fendavan.sdk.tools.RokoColorUtils;
import com.fendavan.sdk.tools.RokoIntentUtil;
import com.fendavan.sdk.tools.RokoTools;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InviteFriendsShare extends DialogFragment {
    /**
     * Receives the parsed scheme from loadShareSchemeFromPortal; the caller in onCreateView moves
     * the result onto the UI thread before touching views.
     */
    interface ShareSchemeCallback {
        void success(InviteFriendsShareScheme shareScheme);
    }

    /**
     * Looks up the tapped channel from the adapter and starts its share, then closes the dialog;
     * the share itself finishes later in a RokoLinks callback.
     */
    private class RokoReferralsChannelItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View sender, int position, long id) {
            RokoReferralsChannel channel = (RokoReferralsChannel) parent.getItemAtPosition(position);
            send(channel.getChannelType());
            dismiss();

        }
    }

    /**
     * Appended to the configured apiUrl to form the GET address for the share page settings.
     */
    private final static String SHARE_PAGE_SETTINGS = "/referrals/settings/share";

    protected Button mCancel;
    protected ImageButton mCancelImg;
    protected ImageButton mClose;
    protected LinearLayout mDoneLayout;
    protected TextView mCloseTxt;
    protected LinearLayout mBackground;
    protected ImageView mMessageViewthumbnail;
    protected TextView mMessageViewText;
    protected TextView mPrompt;
    protected GridView mChannelGridView;

    protected boolean shouldLoadSchemeFromPortal = false;
    private Context context;

    private ImageDownloadManager fetcher;
    private InviteFriendsShareChannelAdapter adapter;


    public InviteFriendsScheme inviteFriendsScheme;
    /**
     * When set before the view is created, onCreateView applies it directly and makes no settings
     * request; otherwise the portal response fills it. send needs it non-null.
     */
    public InviteFriendsShareScheme referralsShareScheme;
    public RokoReferrals referralsManager;
    public Bitmap backgroundImage;
    /**
     * Optional URL that addLink wraps into every message built by the email, SMS, Facebook and
     * Twitter handlers when it is not empty.
     */
    public String contentURL;
    /**
     * Attached only by the email handler, where it replaces the preview file because both use
     * EXTRA_STREAM.
     */
    public Uri image;
    protected View view;

    /**
     * Extra caller text inserted, followed by a newline, before the generated link in each
     * message; skipped when null or empty.
     */
    public String text;
    public String displayMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame plus a translucent theme lets the layout's own background view act as the
        // visible dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
        // One downloader is shared by the preview thumbnail, the close and done button images and
        // the channel adapter created in setShareScheme.
        fetcher = new ImageDownloadManager(3);
        // The Context comes from RokoMobi rather than the fragment's activity, so handlers and
        // callbacks that run after dismiss() can still use it.
        context = RokoMobi.getInstance().getApplicationContext();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the dialog window hosts the returned view.
        view = inflater.inflate(R.layout.referrals_share_layout, null);
        mClose = (ImageButton) view.findViewById(R.id.share_close);
        mCloseTxt = (TextView) view.findViewById(R.id.share_close_text);
        mDoneLayout = (LinearLayout) view.findViewById(R.id.share_cancel_layout);
        mCancel = (Button) view.findViewById(R.id.share_cancel);
        mCancelImg = (ImageButton) view.findViewById(R.id.share_cancel_img);
        mBackground = (LinearLayout) view.findViewById(R.id.share_bg);
        mMessageViewthumbnail = (ImageView) view.findViewById(R.id.message_view_thumbnail);
        mMessageViewText = (TextView) view.findViewById(R.id.message_view_text);
        mPrompt = (TextView) view.findViewById(R.id.prompt_view_text);
        mChannelGridView = (GridView) view.findViewById(R.id.share_channel);


        // All four close and cancel views share one listener that only dismisses the dialog.
        mClose.setOnClickListener(onClick);
        mCancel.setOnClickListener(onClick);
        mCancelImg.setOnClickListener(onClick);
        mCloseTxt.setOnClickListener(onClick);

        // Chooses between fetching the scheme over the network and applying a scheme the caller
        // already supplied.
        if (referralsShareScheme == null) {
            loadShareSchemeFromPortal(new ShareSchemeCallback() {
                @Override
                public void success(final InviteFriendsShareScheme shareScheme) {
                    // The response can arrive after the fragment has been detached; with no
                    // activity the scheme is stored but never applied to the views.
                    if (InviteFriendsShare.this.getActivity() != null) {
                        InviteFriendsShare.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setShareScheme(shareScheme);
                            }
                        });
                    }
                }
            });
        } else {
            setShareScheme(referralsShareScheme);
        }

        return view;
    }


    void loadShareSchemeFromPortal(final ShareSchemeCallback callback) {
        String settingURL = RokoMobi.getSettings().apiUrl + SHARE_PAGE_SETTINGS;
        // No query parameters are sent; success parses the body, failure does nothing, so a failed
        // request leaves the dialog unstyled and without channels.
        RokoHttp.GET(settingURL, null, new ResponseCallback() {
            @Override
            public void success(Response response) {
                Gson gson = new Gson();
                // The body is an envelope whose scheme sits under "data"; only that field is used.
                ReferralsShareSettingsWithApiStatus item = gson.fromJson(response.body, ReferralsShareSettingsWithApiStatus.class);
                // Stored on the fragment before the callback runs so send can find channels once
                // the grid appears.
                referralsShareScheme = item.data;
                callback.success(referralsShareScheme);
            }

            @Override
            public void failure(Response response) {

            }

            class ReferralsShareSettingsWithApiStatus {
                public String apiStatusCode;
                public InviteFriendsShareScheme data;
            }
        });
    }


    /**
     * A null settings object skips all styling and channel setup but still reveals the background
     * view at the end.
     */
    protected void setShareScheme(InviteFriendsShareScheme settings) {
        if (settings != null) {

            if (settings.backgroundColor != null) {
                mBackground.setBackgroundColor(RokoColorUtils.getColor(settings.backgroundColor));
            }

            Preview preview = settings.preview;
            if (preview != null) {
                mPrompt.setText(preview.promptText);
                if (preview.promptTextFont != null) {
                    mPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, preview.promptTextFont.size);
                    mPrompt.setTextColor(RokoColorUtils.getColor(preview.promptTextFont.color));
                }

                mMessageViewText.setText(preview.staticText);
                if (preview.staticTextFont != null) {
                    mMessageViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, preview.staticTextFont.size);
                    mMessageViewText.setTextColor(RokoColorUtils.getColor(preview.staticTextFont.color));
                }


                // Static mode is used only when the file group has at least one file; otherwise a
                // local previewUri, if present, is turned into a thumbnail, and with neither the
                // thumbnail keeps its layout visibility.
                if (preview.useStaticMode && preview.staticImageFileGroup != null && preview.staticImageFileGroup.files != null && preview.staticImageFileGroup.files.size() > 0) {
                    //load preview from server
                    mMessageViewthumbnail.setVisibility(View.VISIBLE);
                    fetcher.loadImage(preview.staticImageFileGroup.getFirstUrl(), mMessageViewthumbnail);
                } else if (preview.previewUri != null) {
                    mMessageViewthumbnail.setVisibility(View.VISIBLE);
                    // Builds the bitmap synchronously from the local URI with the sizes 240 and
                    // 400 passed to createImageThumb.
                    mMessageViewthumbnail.setImageBitmap(RokoTools.createImageThumb(preview.previewUri, 240, 400, context));

                }
            }


            Navigation navigation = settings.navigation;
            if (navigation != null) {

                // Exactly one of the text and image close controls is shown when enabled, and both
                // are hidden when disabled; either one dismisses through the shared listener.
                if (navigation.closeButtonEnabled) {
                    if (navigation.useTextForCloseButton) {
                        mClose.setVisibility(View.GONE);
                        mCloseTxt.setVisibility(View.VISIBLE);
                        mCloseTxt.setText(navigation.closeButtonText);
                        if (navigation.closeButtonTextFont != null) {
                            mCloseTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, navigation.closeButtonTextFont.size);
                            mCloseTxt.setTextColor(RokoColorUtils.getColor(navigation.closeButtonTextFont.color));
                        }
                    } else {
                        mClose.setVisibility(View.VISIBLE);
                        mCloseTxt.setVisibility(View.GONE);
                        // A drawable supplied in the scheme takes precedence over downloading the
                        // first image of the close button file group.
                        if (navigation.closeButtonDrawable != null)
                            mClose.setImageDrawable(navigation.closeButtonDrawable);
                        else
                            fetcher.loadImage(navigation.closeButtonImageFileGroup.getFirstUrl(), mClose);
                    }
                } else {
                    mClose.setVisibility(View.GONE);
                    mCloseTxt.setVisibility(View.GONE);
                }

                // The done layout holds either a text button or an image button, and hiding the
                // layout removes both.
                if (navigation.doneButtonEnabled) {
                    mDoneLayout.setVisibility(View.VISIBLE);
                    if (navigation.useTextForDoneButton) {
                        mCancelImg.setVisibility(View.GONE);
                        mCancel.setVisibility(View.VISIBLE);
                        mCancel.setText(navigation.doneButtonText);
                        if (navigation.doneButtonTextFont != null) {
                            mCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, navigation.doneButtonTextFont.size);
                            mCancel.setTextColor(RokoColorUtils.getColor(navigation.doneButtonTextFont.color));
                        }

                    } else {
                        mCancel.setVisibility(View.GONE);
                        mCancelImg.setVisibility(View.VISIBLE);
                        fetcher.loadImage(navigation.doneButtonImageFileGroup.getFirstUrl(), mCancelImg);
                    }
                } else {
                    mDoneLayout.setVisibility(View.GONE);
                }
            }

            // When no channels are enabled the grid gets no adapter or click listener, so nothing
            // can be shared.
            List<RokoReferralsChannel> channels = settings.getEnabledChannels();
            if (channels != null && channels.size() > 0) {
                adapter = new InviteFriendsShareChannelAdapter(fetcher);
                adapter.addAll(channels);

                mChannelGridView.setAdapter(adapter);
                mChannelGridView.setOnItemClickListener(new RokoReferralsChannelItemClickListener());
                // Column count equals channel count, so all channels sit in one row; for example
                // three enabled channels give three columns.
                mChannelGridView.setNumColumns(adapter.getCount());
            }
        }

        // Runs whether or not settings were present, so the dialog always becomes visible after
        // this call.
        mBackground.setVisibility(View.VISIBLE);

    }

    /**
     * A fresh instance has no scheme, so this path always triggers the portal fetch in
     * onCreateView.
     */
    public static void show(Activity activity) {
        final InviteFriendsShare dialog = new InviteFriendsShare();
        dialog.show(activity.getFragmentManager(), "roko_referrals_share");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);


    }

    /**
     * Dispatches on a lower-cased substring match tested in this order, so a type string
     * containing both "sms" and "email" goes to SMS; a type matching none of the words does
     * nothing.
     */
    public void send(InviteFriendsShareChannelType type) {
        // Looked up before dispatch; the clipboard branch ignores it.
        RokoReferralsChannel obj = referralsShareScheme.getChannel(type.getTypeAsString());
        if (type.getTypeAsString().toLowerCase().contains("sms")) {

            sendSMS(obj);
        } else if (type.getTypeAsString().toLowerCase().contains("email")) {

            sendMail(obj);
        } else if (type.getTypeAsString().toLowerCase().contains("twitter")) {

            sendTwitter(obj);
        } else if (type.getTypeAsString().toLowerCase().contains("facebook")) {

            sendFacebook(obj);
        } else if (type.getTypeAsString().toLowerCase().contains("copy")) {
            copyToClipboard();
        }
    }

    private void sendMail(final RokoReferralsChannel channel) {
        final Intent intent = new Intent();
        // The intent starts empty and is filled inside the link callback once the referral link
        // exists.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);


        // Requests an EMAIL-typed referral link for the logged-in user's referral code; nothing is
        // shared unless the response reports success.
        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, RokoShareChannelType.EMAIL, RokoAccount.getLoginUser(context).referralCode, null, new RokoLinks.CallbackCreateLink() {
            @Override
            public void success(ResponseCreateLink response) {

                if (response.isSuccess()) {

                    intent.putExtra(Intent.EXTRA_SUBJECT, channel.subjectText);

                    CharSequence scheme = "";
                    if (channel.headerText != null) {
                        // Built in this order: header and newline, HTML-rendered body, caller text
                        // and newline, generated link, addLink, newline, footer and newline.
                        scheme = TextUtils.concat(scheme, channel.headerText + "\n");
                    }

                    if (channel.bodyText != null) {
                        scheme = TextUtils.concat(scheme, Html.fromHtml(channel.bodyText));
                    }

                    if (!TextUtils.isEmpty(text)) {
                        scheme = TextUtils.concat(scheme, text, "\n");
                    }
                    if(response.data!=null){
                        // String concatenation converts the spanned text from Html.fromHtml into a
                        // plain String from here on.
                        scheme = scheme + response.data.link;
                    }

                    scheme = addLink(scheme, channel.getChannelType());
                    scheme = TextUtils.concat(scheme, "\n");

                    if (channel.footerText != null) {
                        scheme = TextUtils.concat(scheme, channel.footerText + "\n");
                    }


                    intent.putExtra(Intent.EXTRA_TEXT, scheme);

                    // The later put of image overwrites this preview file under the same
                    // EXTRA_STREAM key, so the caller's image wins when both exist.
                    if (referralsShareScheme.preview != null && referralsShareScheme.preview.fileUri != null)
                        intent.putExtra(Intent.EXTRA_STREAM, referralsShareScheme.preview.fileUri);
                    if (InviteFriendsShare.this.image != null)
                        intent.putExtra(Intent.EXTRA_STREAM, image);
                    String titleMail = InviteFriendsShare.this.context.getResources().getString(R.string.sendMailTitle);

                    RokoIntentUtil.shareViaEmail(context, titleMail, intent);


                    // Logged right after the intent is handed off, whether or not the user
                    // completes sending; the link's objectId becomes deepLinkId, or null when the
                    // response has no data.
                    shareCompleteForChannel(channel.getChannelType(), response.data != null ? response.data.objectId : null);
                }
            }

            @Override
            public void failure(String s) {
            }


        });


    }

    private void sendSMS(final RokoReferralsChannel channel) {
        final Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);


        // Same link request as email but typed SMS, and the body text is used as plain text
        // without HTML conversion.
        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, RokoShareChannelType.SMS, RokoAccount.getLoginUser(context).referralCode, null, new RokoLinks.CallbackCreateLink() {
            @Override
            public void success(ResponseCreateLink response) {

                if (response.isSuccess()) {
                    CharSequence scheme = "";
                    if (channel.headerText != null) {
                        // Example: header "Hi", body "Join", no caller text, link "L" and empty
                        // contentURL give "Hi\nJoin\nL".
                        scheme = channel.headerText + "\n";
                    }

                    if (channel.bodyText != null) {
                        scheme = scheme + channel.bodyText + "\n";
                    }

                    if (!TextUtils.isEmpty(text)) {
                        scheme = TextUtils.concat(scheme, text, "\n");
                    }

                    if(response.data!=null){
                        scheme = scheme + response.data.link;
                    }

                    scheme = addLink(scheme, channel.getChannelType());

                    intent.putExtra(Intent.EXTRA_TEXT, scheme);
                    // The same text is placed both as EXTRA_TEXT and under the "sms_body" key,
                    // alongside an empty "subject" extra.
                    intent.putExtra("sms_body", scheme);
                    intent.putExtra("subject", "");

                    // A fixed English title is used here, while the other channels read theirs
                    // from string resources.
                    String titleSms = "Share on SMS";

                    RokoIntentUtil.shareViaSms(context, titleSms, intent);


                    shareCompleteForChannel(channel.getChannelType(), response.data != null ? response.data.objectId : null);
                }
            }

            @Override
            public void failure(String s) {
            }


        });

    }


    private void sendFacebook(final RokoReferralsChannel channel) {
        final Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);


        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, RokoShareChannelType.FACEBOOK, RokoAccount.getLoginUser(context).referralCode, null, new RokoLinks.CallbackCreateLink() {
            @Override
            public void success(ResponseCreateLink response) {

                if (response.isSuccess()) {
                    String type = "text/plain";

                    if (referralsShareScheme.preview != null && referralsShareScheme.preview.fileUri != null) {
                        type = "image/*";
                        intent.putExtra(Intent.EXTRA_STREAM, referralsShareScheme.preview.fileUri);


                    } else {

                        CharSequence scheme = "";

                        if (channel.bodyText == null) {
                            scheme = "";
                        } else {
                            // Unlike the other channels no newline follows the body, so body
                            // "Join" with link "L" and no caller text becomes "JoinL" before
                            // addLink.
                            scheme = channel.bodyText;
                        }

                        if (!TextUtils.isEmpty(text)) {
                            scheme = TextUtils.concat(scheme, text, "\n");
                        }
                        if(response.data!=null){
                            scheme = scheme + response.data.link;
                        }

                        scheme = addLink(scheme, channel.getChannelType());

                        intent.putExtra(Intent.EXTRA_TEXT, scheme);
                    }
                    String titleFacebook = InviteFriendsShare.this.context.getResources().getString(R.string.sendFaceBookTitle);

                    RokoIntentUtil.shareViaFaceBook(context, titleFacebook, intent, type);


                    shareCompleteForChannel(channel.getChannelType(), response.data != null ? response.data.objectId : null);
                }

            }

            @Override
            public void failure(String s) {
            }

        });

    }

    private void sendTwitter(final RokoReferralsChannel channel) {
        final Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);


        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, RokoShareChannelType.TWITTER, RokoAccount.getLoginUser(context).referralCode, null, new RokoLinks.CallbackCreateLink() {
            @Override
            public void success(ResponseCreateLink response) {

                if (response.isSuccess()) {
                    // The body text doubles as the subject extra, while the message text gets the
                    // body followed by a newline.
                    intent.putExtra(Intent.EXTRA_SUBJECT, channel.bodyText);

                    CharSequence scheme;
                    if (channel.bodyText == null) {
                        scheme = "";
                    } else {
                        scheme = channel.bodyText + "\n";
                    }
                    if (!TextUtils.isEmpty(text)) {
                        scheme = TextUtils.concat(scheme, text, "\n");
                    }
                    if(response.data!=null){
                        scheme = scheme + response.data.link;
                    }

                    scheme = addLink(scheme, channel.getChannelType());

                    intent.putExtra(Intent.EXTRA_TEXT, scheme);

                    // Unlike Facebook, the preview file is attached in addition to the text rather
                    // than replacing it.
                    if (referralsShareScheme.preview != null && referralsShareScheme.preview.fileUri != null)
                        intent.putExtra(Intent.EXTRA_STREAM, referralsShareScheme.preview.fileUri);

                    String titleTwitter = InviteFriendsShare.this.context.getResources().getString(R.string.sendTwitterTitle);

                    RokoIntentUtil.shareViaTwitter(context, titleTwitter, intent);

                    // As with the other channels, the event is logged after handing off the intent
                    // and carries the link's objectId when the response has data.
                    shareCompleteForChannel(channel.getChannelType(), response.data != null ? response.data.objectId : null);
                }
            }

            @Override
            public void failure(String s) {
            }

        });
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InviteFriendsShare.this.dismiss();
        }
    };
    /**
     * Starts empty; addLink receives each channel type to check against it.
     */
    private Set<InviteFriendsShareChannelType> excludeChanelLink = new HashSet<InviteFriendsShareChannelType>();

    /**
     * With a non-empty contentURL the result is a newline, the scheme, the URL and a newline; for
     * example scheme "Hi\nL" and URL "U" give "\nHi\nLU\n". An empty contentURL returns the scheme
     * unchanged.
     */
    private CharSequence addLink(CharSequence scheme, InviteFriendsShareChannelType channelType) {
        if (!TextUtils.isEmpty(contentURL)) {

            if (!excludeChanelLink.contains(channelType)) {
                scheme = TextUtils.concat("\n", scheme, contentURL, "\n");
            } else {
                scheme = TextUtils.concat("\n", scheme, contentURL, "\n");
            }

        }
        return scheme;
    }

    /**
     * Copies a fixed string under the clip label "roko_referral_code" instead of the user's code
     * or a generated link, then shows a short toast; no link request or share event is made.
     */
    private void copyToClipboard() {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("roko_referral_code", "https://play.google.com/store/apps/details?id=com.talrivel");
        cm.setPrimaryClip(clip);
        Toast.makeText(context, R.string.toast_on_share_copy, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the share event for the given channel. Override it if necessary.
     */
    protected void shareCompleteForChannel(InviteFriendsShareChannelType channelType, String deepLinkId) {
        // contentId is the logged-in user's referral code, contentType is fixed, and deepLinkId
        // may be null when the link response carried no data.
        RokoLogger.addEvents(new Event("_ROKO.Share.Shared")
                .set("contentId", RokoAccount.getLoginUser(context).referralCode)
                .set("contentType", "_ROKO.Referral")
                .set("channelName", channelType.getTypeAsString())
                .set("deepLinkId", deepLinkId));
    }
}
