/*
 * Shows a share sheet as a translucent, frameless dialog. The layout is inflated hidden and
 * becomes visible only once a share scheme is applied. If the scheme is already loaded it is
 * applied at once; otherwise it is fetched from the portal and applied later on the UI thread. The
 * scheme sets colours, preview text and thumbnail, close and done buttons, and a one-row grid of
 * enabled channels. Tapping a channel hands its type to RokoShare.send. Any close or done control
 * dismisses the dialog, which closes the share and can finish the host activity. The context,
 * image fetcher and saved share manager are static, so they are shared by every instance.
 */
package com.fendavan.sdk.share;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.fendavan.sdk.R;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.base.Navigation;
import com.fendavan.sdk.base.Preview;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.http.ImageDownloadManager;
import com.fendavan.sdk.instabot.InstabotActivity;
import com.fendavan.sdk.tools.RokoColorUtils;
import com.fendavan.sdk.tools.RokoTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class RokoShareViewController extends DialogFragment {

    public RokoShare shareManager;

    /**
     * Static and overwritten by each private constructor, so every instance inflates its layout
     * and builds thumbnails with the context most recently passed in.
     */
    static private Context context;
    /**
     * Carries the share manager across fragment recreation, because RokoShare is not put in the
     * Bundle. It uses a single key, so only the most recently saved manager survives.
     */
    static final private Map<String, Object> savedObject = new HashMap<>();

    /**
     * Static, so it is shared by all instances and rebuilt by each private constructor. It is also
     * handed to the channel adapter for channel icons.
     */
    static private ImageDownloadManager fetcher;
    protected boolean shouldLoadSchemeFromPortal = false;

    /**
     * Set only through the three-argument show, read in onDismiss, and kept across recreation
     * through the Bundle.
     */
    private boolean finishActivityOnDismiss;

    public Bitmap backgroundImage;
    public String displayMessage;

    protected Button mCancel;
    protected ImageButton mCancelImg;
    protected TextView mPrompt;
    protected TextView mMessageViewText;
    protected ImageButton mClose;
    protected TextView mCloseTxt;
    protected GridView mChannelGridView;
    protected ImageView mMessageViewthumbnail;
    protected LinearLayout mBackground;
    protected LinearLayout mDoneLayout;
    protected View view;

    /**
     * Used when the framework recreates the fragment. It leaves shareManager null so that onCreate
     * can restore it from savedObject, and the static context and fetcher keep their previous
     * values.
     */
    public RokoShareViewController() {}

    /**
     * Creates its own RokoShare with the second argument false; the referral constructor then
     * overrides that manager's referral flag.
     */
    private RokoShareViewController(Context context) {
        RokoShareViewController.context = context;
        fetcher = new ImageDownloadManager(3);
        shareManager = new RokoShare(context, false);
    }

    private RokoShareViewController(RokoShare shareManager) {
        this.shareManager = shareManager;
        RokoShareViewController.context = shareManager.context;
        fetcher = new ImageDownloadManager(3);
    }

    private RokoShareViewController(Context context, boolean referral) {
        this(context);
        shareManager.referral = referral;
    }


    /**
     * Starts a portal load with no callback. If the scheme is still null when the view is created,
     * onCreateView starts a second load that does have a callback.
     */
    public static RokoShareViewController buildControllerWithContentId(String contentId, Context context) {
        RokoShareViewController controller = new RokoShareViewController(context);
        controller.shareManager.contentId = contentId;
        controller.shouldLoadSchemeFromPortal = true;
        controller.shareManager.loadSchemeFromPortal();
        return controller;
    }

    /**
     * Returns null when no user is logged in, so callers must check the result. The logged-in
     * user's referral code serves as the content id.
     */
    public static RokoShareViewController buildReferralShareController(final Context context) {
        final RokoShareViewController shareViewController;
        if (RokoAccount.getLoginUser(context) != null) {
            shareViewController = new RokoShareViewController(context, true);
            shareViewController.shareManager.contentId = RokoAccount.getLoginUser(context).referralCode;
            shareViewController.shouldLoadSchemeFromPortal = true;
            shareViewController.shareManager.loadSchemeFromPortal();
            return shareViewController;
        } else
            return null;
    }

    /**
     * Goes through the context constructor, which builds a new RokoShare, then replaces it with
     * the given one. The supplied manager's context still becomes the static context.
     */
    public static RokoShareViewController showWithRokoShare(RokoShare rokoShare) {
        RokoShareViewController controller = new RokoShareViewController(rokoShare.context);
        controller.shareManager = rokoShare;
        return controller;
    }

    /**
     * The share manager goes into the static map rather than into outState; only the finish flag
     * is stored in the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedObject.put("shareManager", shareManager);
        outState.putBoolean("finishActivityOnDismiss", finishActivityOnDismiss);
    }

    /**
     * The style must be set here, before the dialog is created. The manager is restored only when
     * this instance has none, which is the case after the no-argument constructor. shareBegin runs
     * on every onCreate, recreation included.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("finishActivityOnDismiss")) {
                finishActivityOnDismiss = savedInstanceState.getBoolean("finishActivityOnDismiss");
            }
        }
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
        if ((shareManager == null) && savedObject.containsKey("shareManager"))
            shareManager = (RokoShare) savedObject.get("shareManager");
        if (shareManager != null)
            shareManager.shareBegin();
    }

    /**
     * Inflates a fresh view, binds the scheme to it and swaps it into the dialog. The new view
     * stays hidden until setShareScheme receives a non-null scheme, which may happen after this
     * method returns.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        createDialog();
        // Requires a non-null shareManager; there is no guard here, unlike in onDismiss's flag
        // check.
        if (shareManager.shareScheme == null) {
            shareManager.loadSchemeFromPortal(new RokoShare.Callback() {
                @Override
                public void success(RokoShareScheme shareScheme) {
                    // The callback is skipped if the fragment is no longer attached. Otherwise it
                    // is posted to the UI thread because it touches views. It reads
                    // shareManager.shareScheme rather than the callback's argument.
                    if (RokoShareViewController.this.getActivity() != null) {
                        RokoShareViewController.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setShareScheme(shareManager.shareScheme);
                            }
                        });

                    }
                }
            });
        } else {
            setShareScheme(shareManager.shareScheme);
        }
        getDialog().setContentView(view);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflater and container passed in are not used; createDialog inflates with the static
        // context and no parent.
        createDialog();
        if (shareManager.shareScheme == null) {
            shareManager.loadSchemeFromPortal(new RokoShare.Callback() {
                @Override
                public void success(RokoShareScheme shareScheme) {
                    if (RokoShareViewController.this.getActivity() != null) {
                        RokoShareViewController.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setShareScheme(shareManager.shareScheme);
                            }
                        });

                    }
                }
            });
        } else {
            setShareScheme(shareManager.shareScheme);
        }
        return view;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // shareClose runs on every dismissal, then a pending Instabot post-share action (before the
        // finish, which would drop it). The host activity is finished only if show() was called
        // with the flag set and the fragment is still attached.
        shareManager.shareClose();
        InstabotActivity.doPostAction();
        if (finishActivityOnDismiss && getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Each call rebinds every view field to a newly inflated layout. All four close and done
     * controls share the one dismissing listener.
     */
    private void createDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.share_layout, null);
        view.setVisibility(View.GONE);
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

        mClose.setOnClickListener(onClick);
        mCancel.setOnClickListener(onClick);
        mCancelImg.setOnClickListener(onClick);
        mCloseTxt.setOnClickListener(onClick);
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RokoShareViewController.this.dismiss();
        }
    };


    /**
     * A null scheme leaves the view hidden. The thumbnail is picked in this order: the first
     * static image when useStaticMode is set and the file list is non-empty, else the manager's
     * preview, else the scheme's previewUri. For example, useStaticMode true with an empty file
     * list falls through to shareManager.preview.
     */
    protected void setShareScheme(RokoShareScheme settings) {

        if (settings != null) {

            if (settings.backgroundColor != null)
                mBackground.setBackgroundColor(RokoColorUtils.getColor(settings.backgroundColor));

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

                if (preview.useStaticMode &&
                        preview.staticImageFileGroup != null &&
                        preview.staticImageFileGroup.files != null &&
                        preview.staticImageFileGroup.files.size() > 0) {
                    mMessageViewthumbnail.setVisibility(View.VISIBLE);
                    fetcher.loadImage(preview.staticImageFileGroup.getFirstUrl(), mMessageViewthumbnail);
                } else if (shareManager.preview != null) {
                    mMessageViewthumbnail.setVisibility(View.VISIBLE);
                    mMessageViewthumbnail.setImageBitmap(RokoTools.createImageThumb(shareManager.preview, 240, 400, context));
                } else if (preview.previewUri != null) {
                    mMessageViewthumbnail.setVisibility(View.VISIBLE);
                    mMessageViewthumbnail.setImageBitmap(RokoTools.createImageThumb(preview.previewUri, 240, 400, context));
                }
            }

            Navigation navigation = settings.navigation;
            if (navigation != null) {

                // In text mode closeButtonTextFont must be non-null. In image mode a local
                // drawable wins over downloading the first URL of closeButtonImageFileGroup.
                if (navigation.closeButtonEnabled) {
                    if (navigation.useTextForCloseButton) {
                        mClose.setVisibility(View.GONE);
                        mCloseTxt.setVisibility(View.VISIBLE);
                        mCloseTxt.setText(navigation.closeButtonText);
                        mCloseTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, navigation.closeButtonTextFont.size);
                        mCloseTxt.setTextColor(RokoColorUtils.getColor(navigation.closeButtonTextFont.color));
                    } else {
                        mClose.setVisibility(View.VISIBLE);
                        mCloseTxt.setVisibility(View.GONE);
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

                // Same pattern as the close button, except that image mode always downloads the
                // first URL of doneButtonImageFileGroup.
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

                } else
                    mDoneLayout.setVisibility(View.GONE);
            }

            // The column count equals the channel count, so every channel sits on one row; for
            // example, 4 enabled channels give 4 columns. With no channels no adapter is set and
            // the grid stays empty.
            List<RokoShareChannel> channels = settings.getEnabledChannels();
            if (channels != null && channels.size() > 0) {
                adapter = new RokoShareChannelAdapter(context, fetcher);

                adapter.addAll(channels);
                mChannelGridView.setAdapter(adapter);
                mChannelGridView.setOnItemClickListener(new RokoShareChannelItemClickListener());
                mChannelGridView.setNumColumns(adapter.getCount());
            }

            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaced each time setShareScheme finds enabled channels.
     */
    private RokoShareChannelAdapter adapter;

    /*channel list*/
    private class RokoShareChannelItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RokoShareChannel shareChannel = (RokoShareChannel) parent.getItemAtPosition(position);

            shareManager.send(shareChannel.getChannelType());

        }
    }

    /**
     * The flag is stored after super.show, and onDismiss reads it to decide whether to finish the
     * host activity.
     */
    public void show(FragmentManager manager, String tag, boolean finishActivityOnDismiss) {
        super.show(manager, tag);
        this.finishActivityOnDismiss = finishActivityOnDismiss;
    }

}
