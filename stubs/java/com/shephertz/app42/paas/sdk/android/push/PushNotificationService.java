/*
 * Stands in for the App42 client's push service over the in-memory store: device tokens per user, and a message to
 * a user handed to each of that user's tokens through the GCM stand-in, as extra "message" (the map as JSON text).
 * Errors: 1700 no such device token for the user / no device token for the user, 1400 missing parameter.
 */
package com.shephertz.app42.paas.sdk.android.push;

import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.App42Response;
import com.shephertz.app42.paas.sdk.android.App42Store;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import static com.shephertz.app42.paas.sdk.android.App42Store.TOKENS;

public class PushNotificationService {

    /** Keeps the push channel's server key. */
    public void uploadApiKey(final String apiKey, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            App42Store.need(apiKey);
            App42Store.pushApiKey = apiKey;
            return new PushNotification(null, null, null);
        });
    }

    public void storeDeviceToken(final String userName, final String deviceToken, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            App42Store.need(userName, deviceToken);
            Set<String> tokens = TOKENS.get(userName);
            if (tokens == null) TOKENS.put(userName, tokens = new LinkedHashSet<>());
            tokens.add(deviceToken);
            return new PushNotification(userName, deviceToken, null);
        });
    }

    public void deleteDeviceToken(final String userName, final String deviceToken, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            Set<String> tokens = TOKENS.get(userName);
            if (tokens == null || !tokens.remove(deviceToken)) {
                throw new App42Exception(404, 1700, "No device token '" + deviceToken + "' stored for user '" + userName + "'.");
            }
            return new App42Response("userName", userName, "deviceToken", deviceToken);
        });
    }

    public void sendPushMessageToUser(final String userName, final HashMap<String, String> message, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            Set<String> tokens = TOKENS.get(userName);
            if (tokens == null || tokens.isEmpty()) {
                throw new App42Exception(404, 1700, "No device token stored for user '" + userName + "'.");
            }
            String text = new JSONObject(message).toString();
            for (String token : tokens) {
                Bundle data = new Bundle();
                data.putString("message", text);
                GoogleCloudMessaging.send(App42Store.context, token, data);
            }
            return new PushNotification(userName, null, text);
        });
    }
}
