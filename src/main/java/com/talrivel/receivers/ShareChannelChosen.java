/*
 * Handles the broadcast that reports which target the user picked in a share chooser. It reduces
 * the chosen component's class name to its last segment and logs an analytics event named "Share "
 * plus that segment.
 */
package com.talrivel.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;

public class ShareChannelChosen extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Object component = intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT);
        if (component != null && component instanceof ComponentName) {
            String channelName = "";
            try {
                // Keeps the text after the last dot, so ".ComposeActivity" becomes
                // "ComposeActivity". A name with no dot is left as it is. A name ending in a dot
                // becomes empty and falls through to "Undefined".
                channelName = ((ComponentName) component).getShortClassName().replaceAll(".*\\.([^\\.]+)?$", "$1");
            } catch (Exception e) {}
            if (channelName == null || channelName.isEmpty())
                channelName = "Undefined";
            RokoLogger.addEvents(new Event("Share " + channelName));
        }
    }
}
