/* Stands in for the App42 client's query builder: EQUALS on a key, AND / OR of two queries, NEAR a point. */
package com.shephertz.app42.paas.sdk.android.storage;

import java.math.BigDecimal;

public class QueryBuilder {

    public enum Operator { EQUALS, AND, OR }

    public enum GeoOperator { NEAR }

    public static Query build(String key, Object value, Operator operator) {
        return new Query(key, value, operator, null, null);
    }

    public static Query compoundOperator(Query first, Operator operator, Query second) {
        return new Query(null, null, operator, first, second);
    }

    /** NEAR: the tagged documents within maxDistance kilometres of the point. */
    public static GeoQuery buildGeoQuery(GeoTag point, GeoOperator operator, BigDecimal maxDistance) {
        return new GeoQuery(point, maxDistance);
    }
}
