/*
 * Starts the SDK once per process and keeps the single instance that other SDK code reaches
 * through getInstance and getSettings. The first start wraps the application context, builds the
 * settings, restores any saved account session, installs the HTTP header applier and request
 * wrapper, registers a stored push token again, starts the analytics logger and logs an init
 * event. It then listens to the app lifecycle: going to the foreground starts a timer that
 * refreshes event actions at a fixed rate, and going to the background ends the Instabot session
 * and stops that timer. Later calls to start only run the callback.
 */
package com.fendavan.sdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.RokoHeadersApplier;
import com.fendavan.sdk.instabot.InstabotActivity;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.RokoRequestWrapper;
import com.fendavan.sdk.push.RokoPush;
import com.fendavan.sdk.rokomobi.AppLifecycle;
import com.fendavan.sdk.rokomobi.RokoLifecycle;
import com.fendavan.sdk.rokomobi.Settings;

import java.util.Timer;
import java.util.TimerTask;

public class RokoMobi extends ContextWrapper {

    private static RokoMobi instance;
    private static SharedPreferences sharedPreferences; // for use when RokoMobi instance is not initialized
    /**
     * Shared by the two lifecycle callbacks; foreground replaces it and background cancels it and
     * sets it to null, so at most one refresh timer runs at a time.
     */
    private static Timer updateEventActionsTimer;

    public static void start(Context context) {
        start(context, null);
    }

    public static void start(Context context, final CallbackStart callback) {
        // Only the first call initialises; every call, first or not, still reaches the callback
        // below.
        if (instance == null) {
            Log.d("RokoMobi", "RokoMobi starting");
            sharedPreferences = context.getSharedPreferences("_RokoMobi", Context.MODE_PRIVATE);

            instance = new RokoMobi(context.getApplicationContext());
            // Must come before restoreSession, because restoring saves login data into
            // RokoMobi.getSettings(), which reads this field once the instance exists.
            instance.settings = new Settings(instance);
            RokoAccount.restoreSession(instance);
            RokoHttp.setHeadersApplier(new RokoHeadersApplier());
            RokoHttp.setRequestWrapper(new RokoRequestWrapper());

            String deviceToken = sharedPreferences.getString("deviceToken", null);
            if (deviceToken != null) {
                RokoPush.register(context, deviceToken);
            }
            RokoLogger.start(context);

            RokoLogger.addEvents(new Event("_ROKO.SDK.Init"));

            appActive = true;
            AppLifecycle.init();
            AppLifecycle.addListener(new RokoLifecycle.Callback() {
                @Override
                public void appForeground() {
                    if (updateEventActionsTimer != null) {
                        // Cancelling the old timer first keeps two quick foreground events from
                        // leaving two timers refreshing in parallel.
                        updateEventActionsTimer.cancel();
                    }
                    updateEventActionsTimer = new Timer();
                    // A delay of 0 refreshes at once on every foreground, then once per interval
                    // after that.
                    updateEventActionsTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            RokoLogger.updateEventActions();
                        }
                    }, 0, RokoLogger.UPDATE_EVENT_ACTIONS_INTERVAL);
                }

                @Override
                public void appBackground() {
                    InstabotActivity.fireSessionEndEvent();
                    // No timer when the foreground came between AppLifecycle.init() and this
                    // listener (start() called off the main thread, as by the GCM service).
                    if (updateEventActionsTimer != null) {
                        updateEventActionsTimer.cancel();
                    }
                    updateEventActionsTimer = null;
                }
            });

            Log.i("RokoMobi", "ROKO Mobi SDK version " + Settings.sdkVersion);
        }

        if (callback != null) {
            callback.start();
        }

    }

    /**
     * Set to true by the first start; nothing in this class sets it back to false.
     */
    public static boolean appActive = false;

    public Settings settings;
    public SharedPreferences getSharedPreferences() { return sharedPreferences; }

    public boolean isAppActive() { return appActive; }

    private RokoMobi(Context base) {
        super(base);
    }

    public static RokoMobi getInstance() {
        return instance;
    }

    public static Settings getSettings() {
        // Before start has run, callers get EMPTY_SETTINGS instead of null, so reading apiUrl or
        // authSession does not fail.
        return getInstance() == null ? Settings.EMPTY_SETTINGS : getInstance().settings;
    }

    public interface CallbackStart {
        void start();
    }
}
