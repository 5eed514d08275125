package com.talrivel.push.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages for this app and hands them to App42GCMService, keeping the device awake
 * until the service is done.
 */
public class App42GCMReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setComponent(new ComponentName(context.getPackageName(), App42GCMService.class.getName()));
        startWakefulService(context, intent);
    }
}
