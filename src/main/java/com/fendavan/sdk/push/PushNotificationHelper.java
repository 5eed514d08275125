/*
 * Static helpers behind push handling. They build and post the system notification for a push
 * bundle, open Instabot or the in-app overlay screen, and report an overlay push as sent.
 * showDefaultNotification picks the target activity from the bundle, wraps it in a PendingIntent
 * keyed by the message id, and posts the notification under that same id. pulNotificationSent
 * fetches the overlay so it can log a _ROKO.Notifications.Sent event with its name and campaign.
 */
package com.fendavan.sdk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.instabot.Instabot;
import com.fendavan.sdk.push.inapp.InAppActivity;
import com.fendavan.sdk.push.inapp.InAppType;

public class PushNotificationHelper {

	/**
	 * Used as both request code and notification id when rkMsgId is missing or not numeric, so all
	 * such pushes share one notification slot.
	 */
	private static final int RKMSGID_DID_NOT_RECEIVED = -1;
    private static final String TAG = "RokoPush";

    public static void showDefaultNotification(Context context, Bundle data) {
    	String nMessage  = data.getString("message");
    	int mesID;
    	try {
    		// Integer.parseInt also throws NumberFormatException on null, so a missing rkMsgId
    		// lands in the catch; "17" gives id 17.
    		mesID = Integer.parseInt(data.getString(RokoPushConstants.EXTRA_MSG_ID));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Log.e(TAG, "Must be message id with the key <rkMsgId>");
			mesID = RKMSGID_DID_NOT_RECEIVED;
		}
        // The title is always the app's label; the push supplies only the body text.
        CharSequence nTitle = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Intent notificationIntent;
        // Overlay and promo pushes open InAppActivity. All others open the push activity set in
        // RokoMobi settings.
        if (data.containsKey(RokoPushConstants.EXTRA_OVERLAY_ID) || data.containsKey(RokoPushConstants.EXTRA_PROMO_CAMPAIGN_ID)) {
        	notificationIntent = new Intent(context, InAppActivity.class);
			String overlayID;
			InAppType dataType;
        	if (data.containsKey(RokoPushConstants.EXTRA_OVERLAY_ID)) {
        		overlayID = data.getString(RokoPushConstants.EXTRA_OVERLAY_ID);
        		dataType = InAppType.TYPE_OVERLAY;
        	} else {
        		// A promo campaign id travels under the same "_id" extra, and data_type tells
        		// InAppActivity which kind it is.
        		overlayID = data.getString(RokoPushConstants.EXTRA_PROMO_CAMPAIGN_ID);
        		dataType = InAppType.TYPE_PROMO;
        	}
        	notificationIntent.putExtra("_id",  overlayID);
        	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        	notificationIntent.putExtra("data_type", dataType);
        	if (InAppType.TYPE_PROMO.equals(dataType)) {
        		// Long.parseLong throws on a non-numeric campaign id, and because this runs before
        		// notify, no notification is posted in that case.
        		RokoLogger.addEvents(new Event("_ROKO.Promo.Opened").set("promoCampaignId", Long.parseLong(overlayID)));
        	}
        } else {
        	// A push with neither a message id nor a message is dropped; either one alone is
        	// enough to show it.
        	if (mesID == RKMSGID_DID_NOT_RECEIVED && nMessage == null) {
        		return;
        	}
        	notificationIntent = new Intent(RokoMobi.getSettings().getPushActivity());
        }
        // Every push extra is copied onto the intent, so the opened activity sees rkMsgId, message
        // and the rest, which RokoPush.notificationOpened reads back.
        notificationIntent.putExtras(data);
        // The request code is the notification id, so FLAG_CANCEL_CURRENT replaces only the
        // PendingIntent of the notification this one replaces.
        PendingIntent contentIntent = PendingIntent.getActivity(context, mesID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder builder = new Notification.Builder (context);
        builder.setContentIntent(contentIntent);
        // The icon comes from the ROKOMobiNotificationIcon manifest meta-data. A missing key reads
        // as 0 and a null metaData is caught, and both fall back to the app icon.
        int notificationIcon = 0;
        try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			notificationIcon = ai.metaData.getInt("ROKOMobiNotificationIcon");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (notificationIcon == 0) {
			notificationIcon = context.getApplicationInfo().icon;
		}
        builder.setSmallIcon(notificationIcon);
        builder.setContentTitle(nTitle);
        builder.setContentText(nMessage);
        builder.setAutoCancel(true);
        // Sound and vibration are turned on only when isPlaySound is exactly the string "true".
        if (data.containsKey(RokoPushConstants.EXTRA_IS_PLAY_SOUND)) {
        	if("true".equals(data.getString(RokoPushConstants.EXTRA_IS_PLAY_SOUND))) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A later push with the same rkMsgId replaces this notification rather than adding a
        // second one.
        notificationManager.notify(mesID, notification);

    }
    
    public static void showInstabot(String conversationId) {    	
        Log.i(TAG, "showInstabot: ");
		new Instabot().show(conversationId, 0L);
    	
    }
    
	/**
	 * Falls back to a system notification when RokoMobi has no instance or reports the app
	 * inactive; otherwise it opens InAppActivity straight away.
	 */
	public static void showInApp(Context context, Bundle data, String extraType) {
		if (RokoMobi.getInstance() == null || !RokoMobi.getInstance().isAppActive()) {
			showDefaultNotification(context, data);			
			return;
		}
		String overlayId = data.getString(extraType);
		InAppActivity.show(context, overlayId, RokoPushConstants.EXTRA_OVERLAY_ID.equals(extraType) ? InAppType.TYPE_OVERLAY : InAppType.TYPE_PROMO);
	}

	public static void pulNotificationSent(final String overlayID) {
		// A null id skips the request and so logs no event.
		if (overlayID != null) {
			String url = RokoMobi.getSettings().apiUrl + "/overlays/" + overlayID;
			RokoHttp.GET(url, null, new ResponseCallback() {
				@Override
				public void success(Response response) {
					if (response.body != null) {
						Log.i("GCMIntentService",
								"pulNotificationSent response success:\n"
										+ response);
						InAppResponse resp = new Gson().fromJson(
								response.body, InAppResponse.class);
						Event event = new Event("_ROKO.Notifications.Sent");
						// objectId comes from the fetched overlay, while notificationId is the id
						// the push carried.
						event.set("messageId", resp.data.objectId);
						event.set("notificationId", overlayID);
						event.set("notificationName", resp.data.name);
						// Campaign fields are added only when present, so events for overlays
						// outside a campaign omit them.
						if (resp.data.campaignId != null) {
							event.set("campaignId", resp.data.campaignId);
						}
						if (resp.data.campaignName != null) {
							event.set("campaignName", resp.data.campaignName);
						}
						RokoLogger.addEvents(event);
					}
				}

				@Override
				public void failure(Response response) {
					Log.i("GCMIntentService",
							"pulNotificationSent response failure:\n"
									+ response);
				}
			});

		}
    }
}
