/* Stands in for the App42 client's document query: key EQUALS value, or two queries joined by AND / OR. */
package com.shephertz.app42.paas.sdk.android.storage;

import org.json.JSONObject;

public class Query {

    private final String key;
    private final Object value;
    private final QueryBuilder.Operator operator;
    private final Query left, right;

    Query(String key, Object value, QueryBuilder.Operator operator, Query left, Query right) {
        this.key = key;
        this.value = value;
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    boolean matches(JSONObject doc) {
        if (left != null) {
            return operator == QueryBuilder.Operator.OR ? left.matches(doc) || right.matches(doc)
                    : left.matches(doc) && right.matches(doc);
        }
        return same(doc.opt(key), value);
    }

    /** Numbers compare by value (0 matches 0.0), everything else by its text. */
    static boolean same(Object stored, Object wanted) {
        if (stored instanceof Number && wanted instanceof Number) {
            return ((Number) stored).doubleValue() == ((Number) wanted).doubleValue();
        }
        return stored != null && wanted != null && stored.toString().equals(wanted.toString());
    }
}
