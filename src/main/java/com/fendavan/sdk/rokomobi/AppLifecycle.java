package com.fendavan.sdk.rokomobi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.fendavan.sdk.RokoMobi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the application's started activities: the first start is "foreground", the last stop is
 * "background". Listeners are called on the main thread, and background never comes before a
 * foreground.
 */
public class AppLifecycle {

    private static final List<RokoLifecycle.Callback> listeners = new CopyOnWriteArrayList<>();
    private static int startedActivities;
    private static boolean initialized;

    /**
     * Registers with the Application of the started RokoMobi instance; later calls do nothing.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        Application app = (Application) RokoMobi.getInstance().getApplicationContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0) {
                    for (RokoLifecycle.Callback listener : listeners) {
                        listener.appForeground();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Activities started before init() were never counted.
                if (startedActivities > 0 && --startedActivities == 0) {
                    for (RokoLifecycle.Callback listener : listeners) {
                        listener.appBackground();
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void addListener(RokoLifecycle.Callback listener) {
        listeners.add(listener);
    }
}
