/*
 * Entry points for push registration and for opened notifications. start asks GCM to register with
 * the sender id. The token GCM returns arrives through GCMIntentService and goes to register,
 * which posts it with the session id, time zone and platform under this device's id.
 * notificationOpened takes the intent that launched the push activity, logs an Opened event and
 * gives the callback the push extras as PushData.
 */
package com.fendavan.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.push.gcm.GCMRegistrar;
import com.fendavan.sdk.tools.RokoTools;

import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

public class RokoPush {

	private static final String TAG = RokoPush.class.getSimpleName();
	private static final String API_REGISTER = "/push/registrations/";
	private static final String DEVICE_TYPE = "Android";
	
	/**
	 * Needs RokoMobi already started, since it reads the application context from
	 * RokoMobi.getInstance().
	 */
	public static void start(String GCMSenderID) {
		GCMRegistrar.register(RokoMobi.getInstance().getApplicationContext(), GCMSenderID);
	}
	
    public interface CallbackNotificationOpened {
    	public void success(PushData data);
    }
	
	public static void notificationOpened(Intent intent, CallbackNotificationOpened callback) {
		// Only intents carrying rkMsgId count as push opens; any other intent returns without
		// calling the callback.
		if (intent == null) return;
        String msgId = intent.getStringExtra(RokoPushConstants.EXTRA_MSG_ID);
        if (msgId == null) return;
        RokoLogger.addEvents(new Event("_ROKO.Notifications.Opened")
		        .set("messageId", msgId)
				.set("openDate", RokoTools.currentTimeISO()));
        PushData data = new PushData();
        data.rkMsgId = msgId;
        data.message = intent.getStringExtra("message");
        data.from = intent.getStringExtra("from");
        data.collapseKey = intent.getStringExtra("collapse_key");
        data.promoCode = intent.getStringExtra("promoCode");
        data.overlayId = intent.getStringExtra("overlayId");
        data.promoCampaignId = intent.getStringExtra("promoCampaignId");
        data.conversationId = intent.getStringExtra("conversationId");
        // A missing payload extra gives Gson null and so a null map; JSON numbers inside come back
        // as Double.
        data.payload = new Gson().fromJson(intent.getStringExtra("payload"), HashMap.class);
        // callback is not null-checked, unlike the other callbacks in this package.
        callback.success(data);
	}
	
	
	/**
	 * Registers the token under this device's id and keeps it for the re-registration at start. The
	 * server flag is set only when a success response has a body. Exceptions are logged and swallowed.
	 */
	public static void register(final Context ctx, String token) {
		try {
			// The token is saved before anything else, so it stays stored even if building the
			// request throws or the POST fails.
			ctx.getSharedPreferences("_RokoMobi", Context.MODE_PRIVATE).edit().putString("deviceToken", token).apply();
			// For device id abc the URL is <apiUrl>/push/registrations/abc.
			String url = RokoMobi.getSettings().apiUrl + API_REGISTER + RokoTools.getDeviceId(ctx);
			JSONObject json = new JSONObject();
			json.put("applicationSessionUUID", RokoMobi.getSettings().getSessionId());
			json.put("deviceToken", token);
			json.put("timeZoneName", TimeZone.getDefault().getID());
			json.put("platform", DEVICE_TYPE);
			Log.d(TAG, "register url = " + url);
			Log.d(TAG, "register payload = " + json.toString());
			
			RokoHttp.POST(url, null, json.toString(), new ResponseCallback() {
				
				@Override
				public void success(Response response) {
					if (response.body != null) {
						Log.d(TAG, response.body);
						GCMRegistrar.setRegisteredOnServer(ctx, true);
					}
				}
				
				@Override
				public void failure(Response response) {
					Log.e(TAG, "register failure\n" + response.body);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
