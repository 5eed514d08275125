package com.fendavan.sdk.push.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the application with GCM. The answer comes back the GCM way: a
 * "com.google.android.c2dm.intent.REGISTRATION" broadcast to this application (extra
 * "registration_id", or "error"), which GCMBroadcastReceiver hands to the GCM intent service.
 */
public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "_RokoGCM";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void register(Context context, final String... senderIds) {
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(GCMBaseIntentService.INTENT_REGISTRATION);
                try {
                    intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID,
                            GoogleCloudMessaging.getInstance(app).register(senderIds));
                } catch (IOException e) {
                    Log.e(TAG, "register failed: " + e.getMessage());
                    intent.putExtra(GCMBaseIntentService.EXTRA_ERROR, e.getMessage());
                }
                intent.setPackage(app.getPackageName()).addCategory(app.getPackageName());
                app.sendBroadcast(intent);
            }
        }, TAG).start();
    }

    /**
     * Remembers whether the backend knows this device's registration id.
     */
    public static void setRegisteredOnServer(Context context, boolean flag) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_ON_SERVER, flag).apply();
    }
}
