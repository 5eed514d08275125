/*
 * Receives a broadcast and starts the SDK. Once the SDK has started, it reads an activity name
 * from the app manifest's meta-data under ROKO_INSTALL_REFERRER_ACTION and stores it in the SDK
 * settings. It then hands the broadcast intent to the deep-link handler.
 */
package com.fendavan.sdk.referrals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.links.RokoLinks;

public class RokoInstallReferrer extends BroadcastReceiver {

    public static final String ROKO_INSTALL_REFERRER_ACTION = "ROKO_INSTALL_REFERRER_ACTION";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        RokoMobi.start(context, new RokoMobi.CallbackStart() {
            @Override
            public void start() {
                // Any failure here is swallowed, including a missing package entry or a null
                // metaData bundle when the manifest declares none.
                try {
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    String installReferrerActivityName = ai.metaData.getString(ROKO_INSTALL_REFERRER_ACTION);
                    if (installReferrerActivityName != null) {
                        RokoMobi.getSettings().setInstallReferrerActivity(installReferrerActivityName);
                    }
                } catch (Exception e) { }

                // This runs after the meta-data step whether or not that step succeeded.
                RokoLinks.handleDeepLink(intent);
            }
        });
    }
}
