/* Stands in for the App42 client's geo query: documents tagged within a distance of a point, nearest first. */
package com.shephertz.app42.paas.sdk.android.storage;

import java.math.BigDecimal;

public class GeoQuery {

    private final double lat, lng;
    /** in kilometres: the app searches trips within 150 of the device, a sane radius in km for a trip's start */
    final double maxDistance;

    GeoQuery(GeoTag point, BigDecimal maxDistance) {
        this.lat = point.lat.doubleValue();
        this.lng = point.lng.doubleValue();
        this.maxDistance = maxDistance.doubleValue();
    }

    /** Great-circle distance in km from the query point to the document's tag (haversine, earth radius 6371 km). */
    double distanceTo(Storage.JSONDocument d) {
        double dLat = Math.toRadians(d.lat - lat), dLng = Math.toRadians(d.lng - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(d.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }
}
