/*
 * Hands each GCM intent forwarded by GCMBroadcastReceiver to one of four abstract hooks that a
 * subclass implements. Intents run one after another on the IntentService worker thread. Every
 * intent, whatever its action, ends by releasing the receiver's wake lock, so the device may sleep
 * once the hook returns.
 */
package com.fendavan.sdk.push.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the intents GCMBroadcastReceiver forwards, one at a time on the service's worker
 * thread: messages go to onMessage, registration answers to onRegistered, onUnregistered or
 * onError. The context passed on is the application context.
 */
public abstract class GCMBaseIntentService extends IntentService {

    /**
     * Shared with GCMRegistrar, which builds the registration broadcast from these names, so the
     * names must stay in step with it.
     */
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService() {
        // The worker thread is named "GCMIntentService".
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            Context context = getApplicationContext();
            // A null intent yields a null action and matches neither branch, so only the wake lock
            // is released.
            String action = intent == null ? null : intent.getAction();
            if (INTENT_RECEIVE.equals(action)) {
                onMessage(context, intent);
            } else if (INTENT_REGISTRATION.equals(action)) {
                // A registration id takes precedence, then unregistered. An intent carrying
                // neither reaches onError, with null if "error" is missing too.
                if (intent.getStringExtra(EXTRA_REGISTRATION_ID) != null) {
                    onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
                } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                    onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
                } else {
                    onError(context, intent.getStringExtra(EXTRA_ERROR));
                }
            }
        } finally {
            // Being in finally releases the lock even when a hook throws. One release follows each
            // intent that the receiver acquired the lock for.
            GCMBroadcastReceiver.releaseWakeLock();
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
