/*
 * Returns a GCM registration id for a sender. It reuses the id in the App42GCM preferences when
 * that id was registered for the same project number. Otherwise it registers on a new thread and
 * caches the result together with its project number. Both paths report through a Handler on the
 * main looper, so the listener runs on the main thread even for a cached id. Only
 * onGCMRegistrationId and onError are called here.
 */
package com.talrivel.push.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets this device's GCM registration id for a sender (Google project number): the one kept in
 * preferences, or a new one registered with GCM on a worker thread. The listener is called on the
 * main thread.
 */
public class App42GCMController {

    private static final String PREFS = "App42GCM";
    private static final String KEY_REG_ID = "registration_id";
    private static final String KEY_PROJECT_NO = "project_no";

    public interface App42GCMListener {
        void onError(String errorMsg);

        void onGCMRegistrationId(String gcmRegId);

        void onApp42Response(String responseMessage);

        void onRegisterApp42(String responseMessage);
    }

    public static void getRegistrationId(Context context, final String googleProjectNo, final App42GCMListener callback) {
        // The application context is kept, so the worker thread does not hold on to the caller's
        // activity.
        final Context appContext = context.getApplicationContext();
        final SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final Handler main = new Handler(Looper.getMainLooper());
        final String cached = prefs.getString(KEY_REG_ID, "");
        // A cached id counts only for the same project number: an id saved for sender A is ignored
        // when asked for sender B, which triggers a new registration.
        if (!cached.isEmpty() && googleProjectNo.equals(prefs.getString(KEY_PROJECT_NO, ""))) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onGCMRegistrationId(cached);
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String regId = GoogleCloudMessaging.getInstance(appContext).register(googleProjectNo);
                    // Saves the id together with the project it belongs to, so the check above can
                    // match them on later calls.
                    prefs.edit().putString(KEY_REG_ID, regId).putString(KEY_PROJECT_NO, googleProjectNo).apply();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onGCMRegistrationId(regId);
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}
