/*
 * Stand-in for Google Cloud Messaging (Google's device push channel, shut down and not served here).
 * It hands out a registration id per app and sender, and carries messages sent to a registration id to the
 * app that holds it, as the "com.google.android.c2dm.intent.RECEIVE" broadcast its GCM receivers listen for.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /** registration id -> package of the app that holds it */
    private static final Map<String, String> HOLDERS = new HashMap<>();
    /** package + senders -> registration id */
    private static final Map<String, String> IDS = new HashMap<>();

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Registers this app for the given senders; the same app and senders get the same id again. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = context.getPackageName() + "|" + String.join(",", senderIds);
        synchronized (HOLDERS) {
            String id = IDS.get(key);
            if (id == null) {
                id = "gcm-" + UUID.randomUUID();
                IDS.put(key, id);
                HOLDERS.put(id, context.getPackageName());
            }
            return id;
        }
    }

    /**
     * The channel's delivery: sends the message data to the app holding the registration id (on this device).
     * Returns false when the id is not registered.
     */
    public static boolean send(Context context, String registrationId, Bundle data) {
        String pkg;
        synchronized (HOLDERS) {
            pkg = HOLDERS.get(registrationId);
        }
        if (pkg == null) return false;
        Intent intent = new Intent(INTENT_RECEIVE).setPackage(pkg).addCategory(pkg).putExtras(data);
        context.sendBroadcast(intent);
        return true;
    }
}
