/* Stands in for the App42 client's plain response: the cloud's JSON answer as text. */
package com.shephertz.app42.paas.sdk.android;

import org.json.JSONObject;

public class App42Response {

    private final String strResponse;

    public App42Response(Object... keysAndValues) {
        StringBuilder sb = new StringBuilder("{\"app42\":{\"response\":{\"success\":true");
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                sb.append(',').append(JSONObject.quote(String.valueOf(keysAndValues[i])))
                        .append(':').append(JSONObject.quote(String.valueOf(keysAndValues[i + 1])));
            }
        }
        strResponse = sb.append("}}}").toString();
    }

    public String getStrResponse() {
        return strResponse;
    }

    @Override
    public String toString() {
        return strResponse;
    }
}
