/*
 * Stand-in for Google Maps' UiSettings: which gestures the map answers.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    boolean rotateGestures = true;
    boolean zoomGestures = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}
