package com.fendavan.sdk.rokomobi;

/**
 * Application foreground/background notifications, delivered by AppLifecycle.
 */
public class RokoLifecycle {

    public interface Callback {
        void appForeground();

        void appBackground();
    }
}
