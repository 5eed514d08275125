/*
 * Receives GCM callbacks for the SDK. For each message it first starts RokoMobi, then routes the
 * intent on the UI thread by its extras. An overlay push is reported as sent and shown as a
 * notification, a conversation push opens Instabot, and any other push becomes a default
 * notification. A new registration token is forwarded to RokoPush.register, while errors and
 * unregistration are ignored.
 */
package com.fendavan.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.push.gcm.GCMBaseIntentService;
import com.fendavan.sdk.tools.ThreadUtils;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = GCMIntentService.class.getSimpleName();

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(final Context context, final Intent intent) {
		Log.d(TAG, "Message in");
		// Routing runs only after start calls back, because the helpers read
		// RokoMobi.getSettings() for the API URL and push activity.
		RokoMobi.start(context, new RokoMobi.CallbackStart() {
			public void start() {
				ThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The overlay check comes first, so a push carrying both an overlay id and
						// a conversation id is treated as an overlay.
						if (intent.hasExtra(RokoPushConstants.EXTRA_OVERLAY_ID)) {
							pulNotificationSent(intent.getStringExtra(RokoPushConstants.EXTRA_OVERLAY_ID));
							showDefaultNotification(context, intent);
						} else if (intent.hasExtra(RokoPushConstants.EXTRA_CONVERSATION_ID)) {
							showInstabot(intent);
						} else {
							showDefaultNotification(context, intent);			
						}						
					}
				});
			}
		});
	}
		
	private void pulNotificationSent(String overlayID) {
		PushNotificationHelper.pulNotificationSent(overlayID);
	}

	/**
	 * extraType is the bundle key that holds the id; the helper treats EXTRA_OVERLAY_ID as an
	 * overlay and any other key as a promo.
	 */
	protected void showInApp(Context context, Intent data, String extraType) {
		PushNotificationHelper.showInApp(context, data.getExtras(), extraType);
	}

	private void showInstabot(Intent data) {
		String conversationId = data.getStringExtra(RokoPushConstants.EXTRA_CONVERSATION_ID);
		PushNotificationHelper.showInstabot(conversationId);	
	}

	protected void showDefaultNotification(Context context, Intent data) {
		PushNotificationHelper.showDefaultNotification(context, data.getExtras());
	}

	@Override
	protected void onRegistered(Context context, String gcmID) {
		Log.d(TAG, "register " + gcmID);
		// The token is both stored and sent to the server inside register.
		RokoPush.register(context, gcmID);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

}
