/*
 * Builds share messages for email, SMS, Facebook and Twitter, and copies a referral code for the
 * copy channel. The texts come from a share scheme fetched from the server, and the class also
 * logs share open, shared and close analytics events. The scheme is fetched by GET from the share
 * or referral settings endpoint, chosen by the referral flag. shareWithChannelType waits for that
 * load when no scheme is held yet, then send dispatches on the channel type. The four message
 * senders build text from the channel's texts, the custom or general text and the content URL,
 * launch the intent, then record completion. Completion for content with a URL first resolves the
 * URL path as a vanity link, so the Shared event can carry referral or promo details.
 */
package com.fendavan.sdk.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.links.ResponseVanityLink;
import com.fendavan.sdk.tools.RokoIntentUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RokoShare {
	private static final String TAG = "RokoShare";

	/**
	 * Both paths are appended to the configured apiUrl; the referral path is used when referral is
	 * true.
	 */
	private static final String SETTINGS_ENDPOINT = "/share/settings";
	private static final String REFERRAL_SETTINGS_ENDPOINT = "/referrals/settings/share";

	/**
	 * shareBegin logs Open, completion logs Shared, shareClose logs Close, and
	 * promoSharedWithChannelType logs Promo.Shared.
	 */
	private static final String ROKOShareOpenEvent = "_ROKO.Share.Open";
	private static final String ROKOShareSharedEvent = "_ROKO.Share.Shared";
	private static final String ROKOShareCloseEvent = "_ROKO.Share.Close";
	private static final String ROKOPromoSharedEvent = "_ROKO.Promo.Shared";

	private static final String ROKOShareTimeSpentKey = "Time spent";
	/**
	 * Keys of the event parameter maps built by getPropertyForEvents, the vanity-link resolver and
	 * promoSharedWithChannelType.
	 */
	private static final String ROKOShareContentIdKey = "contentId";
	private static final String ROKOShareContentUrlKey = "contentURL";
	private static final String ROKOShareRecipientsCountKey = "recipientsCount";
	private static final String ROKOShareContentTitleKey = "contentTitle";
	private static final String ROKOShareContentTypeKey = "contentType";
	private static final String ROKOShareChannelNameKey = "channelName";
	private static final String ROKOShareDeepLinkIdKey = "deepLinkId";

	/**
	 * Content type recorded when a resolved link carries a referral code.
	 */
	private static final String ROKOShareReferralCodeTypeValue = "_ROKO.Referral";

	protected Context context;

	/**
	 * Must be non-empty before show is called or any event map is built, or
	 * RokoNoContentIdException is thrown.
	 */
	public String contentId;

	/**
	 * Only reported in the referral branch of vanity-link resolution.
	 */
	public int recipientsCount = 1;
	/**
	 * When non-empty it is appended to every message, and on completion its path, minus the
	 * leading slash, is resolved as a vanity link.
	 */
	public String contentURL;
	public String contentTitle;
	// Used as ContentType in promoSharedWithChannelType
	public String contentType;

	/**
	 * A non-empty entry for a channel replaces the general text in that channel's message.
	 */
	public Map<RokoShareChannelType, String> customChannelTexts = new HashMap<RokoShareChannelType, String>();

	/**
	 * Null until a settings GET succeeds; send reads it without a check, so a scheme must be
	 * loaded before send runs.
	 */
	public RokoShareScheme shareScheme;
	/**
	 * Set by send and reported as the channel name in the Close event; with no prior send, Close
	 * carries no channel.
	 */
	private RokoShareChannelType lastSendChannelType;
	protected boolean referral = false;

	public Uri videoData;
	public Uri pdfData;
	/**
	 * When set, it replaces the scheme preview as the attached stream and marks the content type
	 * as Image.
	 */
	public Uri image;
	public Uri preview;
	/**
	 * Used by channels that have no custom text; when non-null it marks the content type as Text,
	 * unless an image is also set.
	 */
	public String text;
	public String linkId;

	private long shareBeginTime;
	private boolean loading = false;

	private Set<RokoShareChannelType> excludeChanelLink = new HashSet<RokoShareChannelType>();
	/**
	 * Only EMAIL and SMS keep recipient lists.
	 */
	private List<String> recipientsForEmail = new ArrayList<String>();
	private List<String> recipientsForSms = new ArrayList<String>();

	/**
	 * A later call for the same channel replaces the earlier text.
	 */
	public void setTextForShareChannel(String text, RokoShareChannelType channel) {
		customChannelTexts.put(channel, text);
	}

	private void excludeLinkForShareChannel(RokoShareChannelType channel) {
		excludeChanelLink.add(channel);
	}

	/**
	 * Replaces the EMAIL or SMS list rather than appending to it; other channel types are ignored.
	 */
	private void setRecipientsForChannel(Collection<String> recipients,
			RokoShareChannelType channel) {
		if (RokoShareChannelType.EMAIL.equals(channel)) {
			recipientsForEmail.clear();
			recipientsForEmail.addAll(recipients);
		} else if (RokoShareChannelType.SMS.equals(channel)) {
			recipientsForSms.clear();
			recipientsForSms.addAll(recipients);
		}
	}

	/**
	 * Returns the live list for EMAIL or SMS, and a fresh empty list for other channels, so edits
	 * to that list are not kept.
	 */
	private List<String> recipientsForChannel(RokoShareChannelType channel) {
		if (RokoShareChannelType.EMAIL.equals(channel)) {
			return recipientsForEmail;
		} else if (RokoShareChannelType.SMS.equals(channel)) {
			return recipientsForSms;
		} else {
			return new ArrayList<String>();
		}
	}

	/**
	 * A share for the view controller's factories, which set the content id and fetch the scheme.
	 */
	RokoShare(Context c, boolean referral) {
		// No scheme is loaded here; referral decides which endpoint later loads use.
		context = c;
		this.referral = referral;
	}

	/**
	 * Starts the scheme load right away; shareScheme stays null until the success callback runs.
	 */
	public RokoShare(Context c, String contentId) {
		context = c;
		this.contentId = contentId;
		loadSchemeFromPortal();
	}
	
	/**
	 * When no scheme is held, send is deferred to the load callback; if the load fails, that
	 * callback never runs and nothing is sent.
	 */
	private void shareWithChannelType(final RokoShareChannelType type) {

		if (shareScheme == null) {
			loadSchemeFromPortal(new Callback() {
				@Override
				public void success(final RokoShareScheme shareScheme) {
					send(type);
				}
			});
		} else {
			send(type);
		}

	}

	/**
	 * Stores the parsed scheme on success and ignores failures.
	 */
	protected void loadSchemeFromPortal() {
		String api_url = RokoMobi.getSettings().apiUrl
				+ (referral ? REFERRAL_SETTINGS_ENDPOINT : SETTINGS_ENDPOINT);
		Map<String, Object> dataToSend = null;

		ResponseCallback cb = new ResponseCallback() {
			@Override
			public void success(Response response) {
				// The body is a wrapper whose data field holds the scheme; apiStatusCode is parsed
				// but never read.
				ShareSettingsWithApiStatus item = new Gson().fromJson(
						response.body, ShareSettingsWithApiStatus.class);
				RokoShare.this.shareScheme = item.data;
			}

			@Override
			public void failure(Response response) {
				return;
			}

			class ShareSettingsWithApiStatus {
				public String apiStatusCode;
				public RokoShareScheme data;
			}

		};

		RokoHttp.GET(api_url, dataToSend, cb);
	}

	/**
	 * Invoked only on a successful load.
	 */
	protected static interface Callback {
		void success(RokoShareScheme shareScheme);
	}

	/**
	 * Makes the same request as the no-argument form, but assigns shareScheme before notifying, so
	 * the callback already sees the field set.
	 */
	protected void loadSchemeFromPortal(final Callback callback) {
		String api_url = RokoMobi.getSettings().apiUrl
				+ (referral ? REFERRAL_SETTINGS_ENDPOINT : SETTINGS_ENDPOINT);
		Map<String, Object> dataToSend = null;

		ResponseCallback cb = new ResponseCallback() {
			@Override
			public void success(Response response) {
				ShareSettingsWithApiStatus item = new Gson().fromJson(
						response.body, ShareSettingsWithApiStatus.class);
				RokoShare.this.shareScheme = item.data;
				callback.success(shareScheme);
			}

			@Override
			public void failure(Response response) {
				return;
			}

			class ShareSettingsWithApiStatus {
				public String apiStatusCode;
				public RokoShareScheme data;
			}

		};

		RokoHttp.GET(api_url, dataToSend, cb);
	}

	protected void shareBegin() {
		// The start time is stored before the content id check, so it is set even when
		// getPropertyForEvents throws.
		shareBeginTime = System.currentTimeMillis();
		Map<String, Object> parameters = getPropertyForEvents(null);

		Event event = new Event(ROKOShareOpenEvent, parameters);
		RokoLogger.addEvents(event);
	}

	protected void shareClose() {
		// Uses the channel from the most recent send, if there was one.
		Map<String, Object> parameters = getPropertyForEvents(lastSendChannelType);

		Event event = new Event(ROKOShareCloseEvent, parameters);
		RokoLogger.addEvents(event);
	}

	private void shareCompleteAsDeeplink(final Map parameters) {
		String param = "";
		try {
			URL urlObj = new URL(contentURL);
			String path = urlObj.getPath();
			if (path.length() > 0) {
				// Drops the leading slash of the path.
				param = path.substring(1);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if(param.length()>0) {
			final String finalParam = param;
			String api_url = RokoMobi.getSettings().apiUrl
					+ "/deeplinking/links/getByVanityLinkCmd?link=" + finalParam
					+ "&resolve=channel";

			// The success handler reads data.channel.name, data.referralCode, data.promoCode and
			// data.objectId from the response.
			ResponseCallback cb = new ResponseCallback() {
				@Override
				public void success(Response response) {
					ResponseVanityLink res = new Gson().fromJson(response.body,
							ResponseVanityLink.class);
					// A fresh map is built, so the original title and URL parameters are not sent
					// in the referral or promo branches.
					Map<String, Object> deeplinkParameters = new HashMap<String, Object>();
					deeplinkParameters.put(ROKOShareChannelNameKey,
							res.data.channel.name);
					// Referral links report the referral code as the content id and the link's
					// objectId as deepLinkId.
					if (res.data.referralCode != null) {
						deeplinkParameters
								.put(ROKOShareContentIdKey, res.data.referralCode);
						deeplinkParameters.put(ROKOShareContentTypeKey,
								ROKOShareReferralCodeTypeValue);
						deeplinkParameters.put(ROKOShareDeepLinkIdKey, res.data.objectId);
						deeplinkParameters.put(ROKOShareRecipientsCountKey,
								recipientsCount);
						Event event = new Event(ROKOShareSharedEvent, deeplinkParameters);
						RokoLogger.addEvents(event);
					} else if (res.data.promoCode != null) {
						// Promo links report the link's objectId as the content id and the promo
						// code as the title, with no recipient count.
						deeplinkParameters.put(ROKOShareContentIdKey, res.data.objectId);
						deeplinkParameters.put(ROKOShareContentTypeKey,
								"_ROKO.Promo");
						deeplinkParameters.put(ROKOShareContentTitleKey,
								res.data.promoCode);
						Event event = new Event(ROKOShareSharedEvent, deeplinkParameters);
						RokoLogger.addEvents(event);
					} else {
						// firstly call resolvere then _ROKO.Share.Shared
						shareCompleteAsShare(parameters);
					}
				}

				@Override
				public void failure(Response response) {
					Log.e(TAG, "failure " + response.code + " " + response.body);
					// Shared is still sent when the resolve request fails
					shareCompleteAsShare(parameters);
				}
			};

			// Shared is logged from one of the callbacks rather than here.
			RokoHttp.GET(api_url, new HashMap<String, Object>(), cb);
		}else{
			shareCompleteAsShare(parameters);
		}
	}

	private void shareCompleteAsShare(final Map parameters) {
		Event event = new Event(ROKOShareSharedEvent, parameters);
		RokoLogger.addEvents(event);
	}

	/**
	 * Builds the parameters shared by Open, Close and Shared; a null channelType leaves the
	 * channel name out.
	 */
	private Map<String, Object> getPropertyForEvents(
			RokoShareChannelType channelType) {
		// Null and empty both count as missing.
		if (TextUtils.isEmpty(contentId)) {
			throw new RokoNoContentIdException(
					"ContentId must be set to share content");
		}

		Map<String, Object> parameters = new HashMap<String, Object>();

		// The ID of what is being shared.
		parameters.put(ROKOShareContentIdKey, contentId);

		// The name of the channel selected by the user when sharing.
		if (channelType != null) {
			parameters.put(ROKOShareChannelNameKey,
					channelType.getTypeAsString());
		}

		// The content title, falling back to the content URL.
		if (contentTitle != null) {
			parameters.put(ROKOShareContentTitleKey, contentTitle);
		} else if (contentURL != null) {
			parameters.put(ROKOShareContentTitleKey, contentURL);
		}
		// The URL of the shared content.
		if (contentURL != null) {
			parameters.put(ROKOShareContentUrlKey, contentURL);
		}

		// When both text and image are set, the image check runs last and overwrites contentType
		// with _ROKO.Image.
		if (text != null) {
			parameters.put(ROKOShareContentTypeKey, "_ROKO.Text");
		}
		if (image != null) {
			parameters.put(ROKOShareContentTypeKey, "_ROKO.Image");
		}

		return parameters;
	}

	/**
	 * Each message sender calls this right after handing its intent to RokoIntentUtil.
	 */
	public void shareCompleteForChannel(RokoShareChannelType channelType) {
		Map<String, Object> parameters = getPropertyForEvents(channelType);
		// Content with a URL is resolved as a deeplink before Share.Shared is fired.
		if (contentURL == null) {
			shareCompleteAsShare(parameters);
		} else {
			shareCompleteAsDeeplink(parameters);
		}
	}

	/**
	 * There is no content id check here: null fields are stored as-is, and contentType comes from
	 * the field rather than from the text or image.
	 */
	protected void promoSharedWithChannelType(RokoShareChannelType type) {

		Map<String, Object> parameters = new HashMap<String, Object>();

		// The ID of what is being shared.
		parameters.put(ROKOShareContentIdKey, contentId);

		parameters.put(ROKOShareContentTitleKey, contentTitle);

		parameters.put(ROKOShareContentTypeKey, contentType);

		// The name of the channel selected by the user when sharing.
		parameters.put(ROKOShareChannelNameKey, type.getTypeAsString());

		Event event = new Event(ROKOPromoSharedEvent, parameters);
		RokoLogger.addEvents(event);
	}

	/**
	 * Requires a loaded shareScheme. The channel is looked up by the type's string name; COPY
	 * ignores it, and the other four senders read their texts from it.
	 */
	protected void send(RokoShareChannelType type) {
		lastSendChannelType = type;

		RokoShareChannel channel = shareScheme.getChannel(type
				.getTypeAsString());

		switch (type) {
		case EMAIL:
			sendMail(channel);
			break;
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

	/**
	 * Message order is header, HTML-rendered body, then custom or general text, link, a blank line
	 * and footer. The subject is the content title when isSubjectFromSource is set, otherwise the
	 * channel's subject text.
	 */
	private void sendMail(RokoShareChannel channel) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(Intent.EXTRA_SUBJECT,
				channel.isSubjectFromSource ? contentTitle
						: channel.subjectText);

		CharSequence text = "";
		if (channel.headerText != null) {
			text = TextUtils.concat(text, channel.headerText + "\n");
		}
		if (channel.bodyText != null) {
			// TextUtils.concat keeps the spans of the rendered HTML, so formatting reaches the
			// mail app.
			text = TextUtils.concat(text,
					Html.fromHtml(channel.bodyText));
		}
		if (!TextUtils.isEmpty(customChannelTexts
				.get(RokoShareChannelType.EMAIL))) {
			text = TextUtils.concat(text,
					customChannelTexts.get(RokoShareChannelType.EMAIL), "\n");
		} else if (!TextUtils.isEmpty(this.text)) {
			text = TextUtils.concat(text, this.text, "\n");
		}

		text = addLink(text, channel.getChannelType());
		text = TextUtils.concat(text, "\n");

		if (channel.footerText != null) {
			text = TextUtils.concat(text, channel.footerText + "\n");
		}

		intent.putExtra(Intent.EXTRA_TEXT, text);

		// The preview is attached first; image overwrites it when both exist, because putExtra
		// replaces an existing key.
		if (shareScheme.preview != null && shareScheme.preview.fileUri != null) {
			intent.putExtra(Intent.EXTRA_STREAM,
					shareScheme.preview.fileUri);
		}
		if (image != null) {
			intent.putExtra(Intent.EXTRA_STREAM, image);
		}
		String title = context.getResources().getString(R.string.sendMailTitle);
		RokoIntentUtil.shareViaEmail(context, title, intent);
		shareCompleteForChannel(channel.getChannelType());
	}

	/**
	 * Unlike mail, the body is added as plain text with no HTML rendering, and there is no footer.
	 * The message goes into both EXTRA_TEXT and the sms_body extra.
	 */
	private void sendSMS(RokoShareChannel channel) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		CharSequence text = "";
		if (channel.headerText != null) {
			// Plain assignment works here because text is still empty at this point.
			text = channel.headerText + "\n";
		}
		if (channel.bodyText != null) {
			text = text + channel.bodyText + "\n";
		}
		if (!TextUtils.isEmpty(customChannelTexts.get(RokoShareChannelType.SMS))) {
			text = TextUtils.concat(text,
					customChannelTexts.get(RokoShareChannelType.SMS), "\n");
		} else if (!TextUtils.isEmpty(this.text)) {
			text = TextUtils.concat(text, this.text, "\n");
		}
		text = addLink(text, channel.getChannelType());

		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra("sms_body", text);
		intent.putExtra("subject", "");

		RokoIntentUtil.shareViaSms(context,"Share on SMS",  intent);
		shareCompleteForChannel(channel.getChannelType());
	}

	private void sendFacebook(RokoShareChannel channel) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		String mime = "text/plain";
		// The custom or general text follows the body after a newline, even when the body is
		// empty.
		CharSequence body = channel.bodyText == null ? "" : channel.bodyText;
		if (!TextUtils.isEmpty(customChannelTexts
				.get(RokoShareChannelType.FACEBOOK))) {
			body = TextUtils.concat(body, "\n",
					customChannelTexts.get(RokoShareChannelType.FACEBOOK));
		} else if (!TextUtils.isEmpty(text)) {
			body = TextUtils.concat(body, "\n", text);
		}
		body = addLink(body, channel.getChannelType());
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (shareScheme.preview != null && shareScheme.preview.fileUri != null) {
			intent.putExtra(Intent.EXTRA_STREAM,
					shareScheme.preview.fileUri);
			mime = "image/*";
		}
		if (image != null) {
			intent.putExtra(Intent.EXTRA_STREAM, image);
			mime = "image/*";
		}
		String title = context.getResources().getString(
				R.string.sendFaceBookTitle);
		RokoIntentUtil.shareViaFaceBook(context, title, intent, mime);
		shareCompleteForChannel(channel.getChannelType());
	}

	private void sendTwitter(RokoShareChannel channel) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The subject is the channel's raw body text, which may be null.
		intent.putExtra(Intent.EXTRA_SUBJECT, channel.bodyText);
		CharSequence body = channel.bodyText == null ? "" : channel.bodyText;
		if (!TextUtils.isEmpty(customChannelTexts
				.get(RokoShareChannelType.TWITTER))) {
			body = TextUtils.concat(body, "\n",
					customChannelTexts.get(RokoShareChannelType.TWITTER));

		} else if (!TextUtils.isEmpty(text)) {
			body = TextUtils.concat(body, "\n", text);

		}
		body = addLink(body, channel.getChannelType());

		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (shareScheme.preview != null && shareScheme.preview.fileUri != null) {
			intent.putExtra(Intent.EXTRA_STREAM,
					shareScheme.preview.fileUri);
		}
		if (image != null) {
			intent.putExtra(Intent.EXTRA_STREAM, image);
		}

		String title = context.getResources().getString(
				R.string.sendTwitterTitle);
		RokoIntentUtil.shareViaTwitter(context, title, intent);
		shareCompleteForChannel(channel.getChannelType());
	}

	/**
	 * When contentURL is non-empty, the result is a newline, the text, the URL and a newline;
	 * otherwise the text is returned unchanged. For example, text "Hi\n" with URL u gives
	 * "\nHi\nu\n".
	 */
	private CharSequence addLink(CharSequence text, RokoShareChannelType type) {
		if (!TextUtils.isEmpty(contentURL)) {
			if (!excludeChanelLink.contains(type)) {
				text = TextUtils.concat("\n", text, contentURL, "\n");
			} else {
				text = TextUtils.concat("\n", text, contentURL, "\n");
			}
		}
		return text;
	}

	/**
	 * Copies the logged-in user's referral code rather than the content, and logs no Shared event.
	 */
	private void copyToClipboard() {
		ClipboardManager myClipboard;
		myClipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData myClip;
		myClip = ClipData.newPlainText("roko_referral_code",
				RokoAccount.getLoginUser(context).referralCode);
		myClipboard.setPrimaryClip(myClip);
	}

	public void show(Activity activity) {

		// Fails before any dialog is created.
		if (TextUtils.isEmpty(contentId)) {
			throw new RokoNoContentIdException(
					"ContentId must be set to share content");
		}

		// The dialog is added under the fragment tag roko_share.
		RokoShareViewController.showWithRokoShare(this).show(activity.getFragmentManager(), "roko_share");
	}

	public void show(Activity activity, boolean finishActivityOnDismiss) {

		if (TextUtils.isEmpty(contentId)) {
			throw new RokoNoContentIdException(
					"ContentId must be set to share content");
		}

		// finishActivityOnDismiss is passed to the dialog's show overload.
		RokoShareViewController.showWithRokoShare(this).show(activity.getFragmentManager(), "roko_share",
				finishActivityOnDismiss);
	}

}
