/*
 * Shows a full-screen dialog where the user picks a channel (email, SMS, Facebook, Twitter or
 * copy) to share their referral code. Its look and channel list come from an
 * InviteFriendsShareScheme, either set on referralsShareScheme before showing or fetched from the
 * portal in onCreateView and applied on the UI thread by setShareScheme. A click on a channel in
 * the grid calls send(), which looks up that channel's settings in the scheme. The network
 * channels first ask RokoLinks for a referral link, then build an intent from the channel texts,
 * the link and contentURL, and log a share event. The dialog is dismissed right after the click,
 * so those callbacks run against the application context.
 */
package com.fendavan.sdk.referrals.invite;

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
import android.util.Log;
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

import com.google.gson.Gson;
import com.fendavan.sdk.R;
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
import com.fendavan.sdk.share.RokoShareChannelType;
import com.fendavan.sdk.tools.RokoColorUtils;
import com.fendavan.sdk.tools.RokoIntentUtil;
import com.fendavan.sdk.tools.RokoTools;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Invite Friends default UI
 */

public class InviteFriendsShare extends DialogFragment {

    /*
    Params
     */
    public Uri image;
    /**
     * Optional bitmap for callers; the methods here never read it.
     */
    public Bitmap backgroundImage;
    /**
     * Extra caller text appended to every message body after the channel's own texts, when not
     * empty.
     */
    public String text;
    public String displayMessage;
    public RokoReferrals referralsManager;
    public InviteFriendsScheme inviteFriendsScheme;
    /**
     * Scheme that drives the whole UI; when null at view creation it is fetched from the portal,
     * and send() needs it to be non-null.
     */
    public InviteFriendsShareScheme referralsShareScheme;
    /**
     * When non-empty, addLink wraps it into the message body of every network channel.
     */
    public String contentURL;

    protected View view;
    protected LinearLayout mBackground;
    protected ImageButton mClose;
    protected TextView mCloseTxt;
    protected LinearLayout mDoneLayout;
    protected Button mCancel;
    protected ImageButton mCancelImg;
    protected ImageView mMessageViewthumbnail;
    protected TextView mMessageViewText;
    protected GridView mChannelGridView;
    protected TextView mPrompt;

    private InviteFriendsShareChannelAdapter adapter;

    /**
     * Appended to the configured apiUrl to form the portal settings endpoint.
     */
    private static final String SHARE_PAGE_SETTINGS = "/referrals/settings/share";

    protected boolean shouldLoadSchemeFromPortal = false;
    private ImageDownloadManager fetcher;
    private Context context;

    /**
     * Shared by the close icon, close text, done button and done icon, so all four simply dismiss
     * the dialog.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Channel types checked by addLink; nothing in this class adds entries.
     */
    private Set<InviteFriendsShareChannelType> excludeChanelLink = new HashSet<InviteFriendsShareChannelType>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A frameless dialog on a translucent, title-less theme, so the layout's own background
        // fills the screen.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
        // One download manager for this dialog, also handed to the channel adapter so channel
        // icons and button images load through the same instance.
        fetcher = new ImageDownloadManager(3);
        // The application context outlives this fragment, so the share callbacks that run after
        // dismiss() can still reach resources, the clipboard and the intent helpers.
        context = RokoMobi.getInstance().getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent; the dialog window hosts it.
        view = inflater.inflate(R.layout.referrals_share_layout, null);

        mClose = (ImageButton)view.findViewById(R.id.share_close);
        mCloseTxt = (TextView)view.findViewById(R.id.share_close_text);
        mDoneLayout = (LinearLayout)view.findViewById(R.id.share_cancel_layout);
        mCancel = (Button)view.findViewById(R.id.share_cancel);
        mCancelImg = (ImageButton)view.findViewById(R.id.share_cancel_img);
        mBackground = (LinearLayout)view.findViewById(R.id.share_bg);
        mMessageViewthumbnail = (ImageView)view.findViewById(R.id.message_view_thumbnail);
        mMessageViewText = (TextView)view.findViewById(R.id.message_view_text);
        mPrompt = (TextView)view.findViewById(R.id.prompt_view_text);
        mChannelGridView = (GridView)view.findViewById(R.id.share_channel);

        // Every dismiss control gets the same listener; which ones are visible is decided later by
        // the scheme's navigation settings.
        mClose.setOnClickListener(onClick);
        mCancel.setOnClickListener(onClick);
        mCancelImg.setOnClickListener(onClick);
        mCloseTxt.setOnClickListener(onClick);

        // With no scheme supplied (as with the static show), the settings are fetched
        // asynchronously and the view is returned before they arrive.
        if (referralsShareScheme == null) {
            loadShareSchemeFromPortal(new ShareSchemeCallback() {
                @Override
                public void success(final InviteFriendsShareScheme shareScheme) {
                    // The fragment may already be detached when the response arrives; then the
                    // scheme is kept in the field but not applied.
                    if (getActivity() != null) {
                        // setShareScheme changes views, so it is posted to the UI thread instead
                        // of running on the thread that delivered the response.
                        getActivity().runOnUiThread(new Runnable() {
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

    /**
     * One-method callback used only to hand the fetched scheme back to onCreateView.
     */
    interface ShareSchemeCallback {
        void success(InviteFriendsShareScheme shareScheme);
    }

    /**
     * Fetches the share settings with a GET to apiUrl + "/referrals/settings/share" and stores the
     * result in referralsShareScheme before calling back.
     */
    void loadShareSchemeFromPortal(final ShareSchemeCallback callback) {
        String url = RokoMobi.getSettings().apiUrl + SHARE_PAGE_SETTINGS;
        RokoHttp.GET(url, null, new ResponseCallback() {
            @Override
            public void success(Response response) {
                Log.i("loadShareSchemeFromPortal", "success: " + response.body);
                // The response is an envelope with apiStatusCode and data; only data, the scheme
                // itself, is used.
                ReferralsShareSettingsWithApiStatus item = new Gson()
                        .fromJson(response.body, ReferralsShareSettingsWithApiStatus.class);
                // Stored before the callback so send() can later look up channels even if the UI
                // was never updated.
                referralsShareScheme = item.data;
                callback.success(referralsShareScheme);
            }

            @Override
            public void failure(Response response) {
                // On failure only the status code is logged and the callback is not called, so the
                // dialog keeps its layout defaults.
                Log.i("loadShareSchemeFromPortal", "failure: " + response.code);
            }

            class ReferralsShareSettingsWithApiStatus {
                public String apiStatusCode;
                public InviteFriendsShareScheme data;
            }
        });
    }

    /**
     * Applies a scheme to views bound in onCreateView, so it must run after that and on the UI
     * thread. With null settings it only makes the background visible.
     */
    protected void setShareScheme(InviteFriendsShareScheme settings) {
        if (settings != null) {
            if (settings.backgroundColor != null) {
                // The scheme's color string is converted by RokoColorUtils; with no color the
                // layout background stays.
                mBackground.setBackgroundColor(RokoColorUtils.getColor(settings.backgroundColor));
            }
            Preview preview = settings.preview;
            if (preview != null) {
                mPrompt.setText(preview.promptText);
                if (preview.promptTextFont != null) {
                    // Font sizes from the scheme are taken as scaled pixels, so they follow the
                    // user's text size setting.
                    mPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, preview.promptTextFont.size);
                    mPrompt.setTextColor(RokoColorUtils.getColor(preview.promptTextFont.color));
                }
                mMessageViewText.setText(preview.staticText);
                if (preview.staticTextFont != null) {
                    mMessageViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, preview.staticTextFont.size);
                    mMessageViewText.setTextColor(RokoColorUtils.getColor(preview.staticTextFont.color));
                }
                    // Static mode wins only when it has at least one image file; then the first
                    // file's URL is downloaded into the thumbnail.
                    if (preview.useStaticMode &&
                            preview.staticImageFileGroup != null && preview.staticImageFileGroup.files != null
                            && preview.staticImageFileGroup.files.size()>0) {

                        mMessageViewthumbnail.setVisibility(View.VISIBLE);
                        fetcher.loadImage(preview.staticImageFileGroup.getFirstUrl(), mMessageViewthumbnail);
                    }
                    else if (preview.previewUri != null) {
                        mMessageViewthumbnail.setVisibility(View.VISIBLE);
                        mMessageViewthumbnail.setImageBitmap(RokoTools.createImageThumb(preview.previewUri, 240, 400,context));
                    }
            }
            Navigation navigation = settings.navigation;
            if (navigation != null) {
                // The close control is either text or an image, never both; when disabled both are
                // hidden.
                if (navigation.closeButtonEnabled) {
                    if (navigation.useTextForCloseButton) {
                        mClose.setVisibility(View.GONE);
                        mCloseTxt.setVisibility(View.VISIBLE);
                        mCloseTxt.setText(navigation.closeButtonText);
                        // The text variant reads closeButtonTextFont without a null check, so a
                        // scheme that uses text for the close button must also give its font.
                        mCloseTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, navigation.closeButtonTextFont.size);
                        mCloseTxt.setTextColor(RokoColorUtils.getColor(navigation.closeButtonTextFont.color));
                    } else {
                        mClose.setVisibility(View.VISIBLE);
                        mCloseTxt.setVisibility(View.GONE);
                        // A drawable set on the navigation object takes precedence over the first
                        // URL of closeButtonImageFileGroup.
                        if (navigation.closeButtonDrawable != null) {
                            mClose.setImageDrawable(navigation.closeButtonDrawable);
                        } else {
                            fetcher.loadImage(navigation.closeButtonImageFileGroup.getFirstUrl(), mClose);
                        }
                    }
                } else {
                    mClose.setVisibility(View.GONE);
                    mCloseTxt.setVisibility(View.GONE);
                }
                // The done area follows the same text-or-image choice; its image is always
                // downloaded from doneButtonImageFileGroup.
                if (navigation.doneButtonEnabled) {
                    mDoneLayout.setVisibility(View.VISIBLE);
                    if (navigation.useTextForDoneButton) {
                        mCancelImg.setVisibility(View.GONE);
                        mCancel.setVisibility(View.VISIBLE);
                        mCancel.setText(navigation.doneButtonText);
                        mCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, navigation.doneButtonTextFont.size);
                        mCancel.setTextColor(RokoColorUtils.getColor(navigation.doneButtonTextFont.color));
                    } else {
                        mCancel.setVisibility(View.GONE);
                        mCancelImg.setVisibility(View.VISIBLE);
                        fetcher.loadImage(navigation.doneButtonImageFileGroup.getFirstUrl(), mCancelImg);
                    }
                } else {
                    mDoneLayout.setVisibility(View.GONE);
                }
            }
            // Only enabled channels from the scheme become grid items; with none, the grid gets no
            // adapter and stays empty.
            List<RokoReferralsChannel> channels = settings.getEnabledChannels();
            if (channels != null && channels.size() > 0) {
                adapter = new InviteFriendsShareChannelAdapter(fetcher);
                adapter.addAll(channels);
                mChannelGridView.setAdapter(adapter);
                mChannelGridView.setOnItemClickListener(new RokoReferralsChannelItemClickListener());
                // One column per channel puts all icons in a single row, e.g. four enabled
                // channels give four columns.
                mChannelGridView.setNumColumns(adapter.getCount());
            }
        }
        // Runs for null settings too; this is the only place in the class that makes the
        // background visible.
        mBackground.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a fresh instance without a scheme, so onCreateView fetches one from the portal.
     */
    public static void show(Activity activity) {
        new InviteFriendsShare().show(activity.getFragmentManager(), "roko_referrals_share");
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }

    /**
     * Precondition: referralsShareScheme must be set, since it is dereferenced first. The enum's
     * string, e.g. EMAIL becomes "email", is the key for the channel's texts.
     */
    public void send(InviteFriendsShareChannelType channelType) {
        RokoReferralsChannel channel = referralsShareScheme.getChannel(channelType.getTypeAsString());
            switch (channelType) {
                case EMAIL:
                    sendMail(channel);
                    break;
                // Copy needs no channel settings and no link request; it only puts the referral
                // code on the clipboard.
                case COPY:
                    copyToClipboard();
                    break;
                case FACEBOOK:
                    sendFacebook(channel);
                    break;
                case SMS:
                    sendSMS(channel);
                    break;
                case TWITTER:
                    sendTwitter(channel);
                    break;
            }

    }

    /*
    Share mail. Invite dialog content is data from the mail channel
     */
    private void sendMail(final RokoReferralsChannel channel) {
        // Asks for a referral link for the logged-in user's referral code on the email channel;
        // nothing happens unless the response reports success.
        RokoLinks.createLinkWithName(null,
                RokoLinkType.REFERRAL, null, RokoShareChannelType.EMAIL,
                RokoAccount.getLoginUser(context).referralCode, null, new RokoLinks.CallbackCreateLink() {
                    @Override
                    public void success(final ResponseCreateLink response) {
                        if (response.isSuccess()) {
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, channel.subjectText);
                            // Body order: header line, HTML-parsed body text, caller text, created
                            // link, then contentURL through addLink, a newline and the footer
                            // line.
                            CharSequence body = "";
                            if (channel.headerText != null) {
                                body = TextUtils.concat(body, channel.headerText + "\n");
                            }
                            if (channel.bodyText != null) {
                                body = TextUtils.concat(body, Html.fromHtml(channel.bodyText));
                            }
                            if (!TextUtils.isEmpty(text)) {
                                body = TextUtils.concat(body, text, "\n");
                            }
                            if (response.data != null) {
                                body = body + response.data.link;
                            }

                            body = addLink(body, channel.getChannelType());

                            body = TextUtils.concat(body, "\n");
                            if (channel.footerText != null) {
                                body = TextUtils.concat(body, channel.footerText + "\n");
                            }
                            intent.putExtra(Intent.EXTRA_TEXT, body);

                            // Both stream extras use the same key, so a caller-set image replaces
                            // the scheme's preview file.
                            if (referralsShareScheme.preview != null && referralsShareScheme.preview.fileUri != null) {
                                intent.putExtra(Intent.EXTRA_STREAM, referralsShareScheme.preview.fileUri);
                            }
                            if (image != null) {
                                intent.putExtra(android.content.Intent.EXTRA_STREAM, image);
                            }
                            String title = context.getResources().getString(R.string.sendMailTitle);
                            RokoIntentUtil.shareViaEmail(context, title,
                                    intent);
                            // Logged only after the share intent is handed off; objectId is null
                            // when the response had no data.
                            shareCompleteForChannel(channel.getChannelType(),
                                    response.data != null ? response.data.objectId : null);
                        }
                    }

                    @Override
                    public void failure(String response) {

                    }
                });

    }

    /*
    Share sms. Invite dialog content is data from the SMS channel
     */
    private void sendSMS(final RokoReferralsChannel channel) {
        // Same link request as email but tagged with the SMS share channel.
        RokoLinks.createLinkWithName(null,
                RokoLinkType.REFERRAL, null, RokoShareChannelType.SMS,
                RokoAccount.getLoginUser(context).referralCode, null, new RokoLinks.CallbackCreateLink() {
                    @Override
                    public void success(final ResponseCreateLink response) {
                        if (response.isSuccess()) {
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // Unlike email, header and body are joined as plain text with newlines
                            // and there is no footer.
                            CharSequence smsBody = "";
                            if (channel.headerText != null) {
                                smsBody = channel.headerText + "\n";
                            }
                            if (channel.bodyText != null) {
                                smsBody = smsBody + channel.bodyText + "\n";
                            }
                            if (!TextUtils.isEmpty(text)) {
                                smsBody = TextUtils.concat(smsBody, text, "\n");
                            }
                            if (response.data != null) {
                                smsBody = smsBody + response.data.link;
                            }
                            smsBody = addLink(smsBody, channel.getChannelType());
                            intent.putExtra(Intent.EXTRA_TEXT, smsBody);

                            // The body is put under both EXTRA_TEXT and "sms_body" so it reaches
                            // apps reading either key, with an empty subject.
                            intent.putExtra("sms_body", smsBody);
                            intent.putExtra("subject", "");

                            //// share sms
                            RokoIntentUtil.shareViaSms(context, "Share on SMS",
                                    intent);
                            shareCompleteForChannel(channel.getChannelType(),
                                    response.data != null ? response.data.objectId : null);

                        }
                    }

                    @Override
                    public void failure(String response) {

                    }
                });

    }

    /*
    Share Facebook. Provides data received from portal
     */
    private void sendFacebook(final RokoReferralsChannel channel) {
        // Link request tagged with the Facebook share channel; the intent's mime type depends on
        // whether a preview file exists.
        RokoLinks.createLinkWithName(null,
                RokoLinkType.REFERRAL, null, RokoShareChannelType.FACEBOOK,
                RokoAccount.getLoginUser(context).referralCode, null, new RokoLinks.CallbackCreateLink() {
                    @Override
                    public void success(final ResponseCreateLink response) {
                        if (response.isSuccess()) {
                            /*
                            Share share link on facebook
                             */
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            String mime = "text/plain";
                            if (referralsShareScheme.preview != null && referralsShareScheme.preview.fileUri != null) {
                                intent.putExtra(Intent.EXTRA_STREAM, referralsShareScheme.preview.fileUri);
                                mime="image/*";
                            } else {
                                // Without a preview file the text is the body text (or empty),
                                // caller text, link and contentURL, sent as text/plain.
                                CharSequence sequence = (channel.bodyText == null)?
                                   "":channel.bodyText;
                                if (!TextUtils.isEmpty(text)) {
                                    sequence = TextUtils.concat(sequence, text, "\n");
                                }
                                if (response.data != null) {
                                    sequence = sequence + response.data.link;
                                }

                                CharSequence body = addLink(sequence, channel.getChannelType());
                                intent.putExtra(Intent.EXTRA_TEXT, body);

                            }

                            String title = context.getResources().getString(R.string.sendFaceBookTitle);
                            RokoIntentUtil.shareViaFaceBook(context, title,
                                    intent,mime);
                            shareCompleteForChannel(channel.getChannelType(),
                                    response.data != null ? response.data.objectId : null);
                        }
                    }

                    @Override
                    public void failure(String response) {

                    }
                });

    }

    /*
    Share Twitter. Provides data received from portal
     */
    private void sendTwitter(final RokoReferralsChannel channel) {
        // Link request tagged with the Twitter share channel.
        RokoLinks.createLinkWithName(null,
                RokoLinkType.REFERRAL, null, RokoShareChannelType.TWITTER,
                RokoAccount.getLoginUser(context).referralCode, null, new RokoLinks.CallbackCreateLink() {
                    @Override
                    public void success(final ResponseCreateLink response) {
                        if (response.isSuccess()) {
                            /*
                             Share links on twitter
                             */
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // The channel body text doubles as subject and as the first line of
                            // the message.
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, channel.bodyText);
                            CharSequence sequence = (channel.bodyText == null)?
                                    "":channel.bodyText+"\n";
                            if (!TextUtils.isEmpty(text)) {
                                sequence = TextUtils.concat(sequence, text, "\n");
                            }
                            if (response.data != null) {
                                sequence = sequence + response.data.link;
                            }

                            CharSequence body = addLink(sequence, channel.getChannelType());
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                            // Unlike Facebook, a preview file is attached next to the text, not in
                            // place of it.
                            if (referralsShareScheme.preview != null && referralsShareScheme.preview.fileUri != null) {
                                intent.putExtra(Intent.EXTRA_STREAM, referralsShareScheme.preview.fileUri);
                            }

                            String title = context.getResources().getString(R.string.sendTwitterTitle);
                            RokoIntentUtil.shareViaTwitter(context, title,
                                    intent);

                            shareCompleteForChannel(channel.getChannelType(),
                                    response.data != null ? response.data.objectId : null);
                        }

                    }

                    @Override
                    public void failure(String response) {

                    }
                });

    }

    /**
     * When contentURL is empty, text is returned unchanged. Otherwise the result is a leading
     * newline, the text, contentURL and a trailing newline, e.g. "Hi" with "u" gives "\nHiu\n".
     */
    private CharSequence addLink(CharSequence text, InviteFriendsShareChannelType channelType) {
        // check excluded channel

        if (!TextUtils.isEmpty(contentURL)) {
            if (!excludeChanelLink.contains(channelType)) {
                text = TextUtils.concat(
                        "\n",
                        text,
                        contentURL,
                        "\n"
                );
            }
            else {
                text = TextUtils.concat(
                        "\n",
                        text,
                        contentURL,
                        "\n"
                );
            }
        }
        return text;
    }


    private void copyToClipboard() {

        // Copies only the raw referral code, labelled "roko_referral_code"; no link is created for
        // this channel.
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText( "roko_referral_code",RokoAccount.getLoginUser(context).referralCode);
        cm.setPrimaryClip(data);
        Toast.makeText(context, R.string.toast_on_share_copy ,Toast.LENGTH_SHORT).show();
    }

    /**
     * Records a "_ROKO.Share.Shared" analytics event with the referral code as content id and the
     * channel's string name; deepLinkId may be null.
     */
    protected void shareCompleteForChannel(InviteFriendsShareChannelType channelType, String deepLinkId) {

        RokoLogger.addEvents(new Event("_ROKO.Share.Shared")
                .set("contentId", RokoAccount.getLoginUser(context).referralCode)
                .set("contentType", "_ROKO.Referral")
                .set("channelName", channelType.getTypeAsString())
                .set("deepLinkId", deepLinkId)
        );
    }

    /**
     * Channel list click listener
     */
    private class RokoReferralsChannelItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid's items come from the adapter, so each position yields a
            // RokoReferralsChannel.
            RokoReferralsChannel referralsChannel = (RokoReferralsChannel) parent.getItemAtPosition(position);
            send(referralsChannel.getChannelType());

            // The dialog closes right after send() starts; the link requests finish afterwards and
            // do not depend on the fragment's views.
            dismiss();
        }


    }
}
