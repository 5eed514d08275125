package com.talrivel.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Current position from the LocationManager: the last known fix of the GPS or network provider,
 * kept up to date while the providers report. Latitude and longitude stay 0.0 until a fix exists.
 * Without location permission no provider is used and canGetLocation is false.
 */
public class GPSTracker implements LocationListener {

    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private final LocationManager locationManager;
    private boolean canGetLocation;
    private double latitude;
    private double longitude;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        getLocation();
    }

    private void getLocation() {
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            try {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                canGetLocation = true;
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && latitude == 0.0 && longitude == 0.0) {
                    onLocationChanged(location);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission yet, or no such provider on this device
            }
        }
    }

    /** While no provider is in use, looks again: location may have been turned on since. */
    public boolean canGetLocation() {
        if (!canGetLocation) {
            getLocation();
        }
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
