package com.fendavan.sdk.push.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Receives the GCM broadcasts (messages and registration answers) and starts the GCM intent
 * service with them, keeping the device awake until the service has handled them.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    private static PowerManager.WakeLock wakeLock;

    @Override
    public final void onReceive(Context context, Intent intent) {
        synchronized (GCMBroadcastReceiver.class) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GCMBroadcastReceiver");
            }
            wakeLock.acquire();
        }
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
    }

    /**
     * Name of the GCMBaseIntentService subclass that handles the intents.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    static synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
