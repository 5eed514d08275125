/*
 * Makes the GCM base receiver hand its intents to GCMIntentService, named by class.
 */
package com.fendavan.sdk.push;

import android.content.Context;

import com.fendavan.sdk.push.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}

}
