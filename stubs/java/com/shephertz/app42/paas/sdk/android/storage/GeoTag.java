/* Stands in for the App42 client's geo tag: a point given to a document on insert, or the centre of a geo query. */
package com.shephertz.app42.paas.sdk.android.storage;

import java.math.BigDecimal;

public class GeoTag {

    BigDecimal lat;
    BigDecimal lng;

    public void setLat(BigDecimal lat) {
        this.lat = lat;
    }

    public void setLng(BigDecimal lng) {
        this.lng = lng;
    }
}
