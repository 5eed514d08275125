package com.fendavan.sdk.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

/**
 * Opens the system share sheet for the text and extras a share screen put into an Intent.
 */
public class RokoIntentUtil {

    public static void shareViaEmail(Context context, String title, Intent intent) {
        share(context, title, intent, "message/rfc822");
    }

    /**
     * Offers the default SMS app when the system names one.
     */
    public static void shareViaSms(Context context, String title, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setPackage(Telephony.Sms.getDefaultSmsPackage(context));
        }
        share(context, title, intent, "text/plain");
    }

    public static void shareViaFaceBook(Context context, String title, Intent intent, String mimeType) {
        share(context, title, intent, mimeType);
    }

    public static void shareViaTwitter(Context context, String title, Intent intent) {
        share(context, title, intent, "text/plain");
    }

    private static void share(Context context, String title, Intent intent, String mimeType) {
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(mimeType);
        Intent chooser = Intent.createChooser(intent, title);
        // Share screens often pass the application context.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
