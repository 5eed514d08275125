/*
 * Stands in for the App42 client's error: an HTTP code, an app error code and, as the message, the cloud's fault
 * body {"app42Fault":{"httpErrorCode":..,"appErrorCode":..,"message":..,"details":..}}.
 */
package com.shephertz.app42.paas.sdk.android;

import org.json.JSONObject;

public class App42Exception extends RuntimeException {

    private final int appErrorCode;

    public App42Exception(int httpErrorCode, int appErrorCode, String details) {
        super("{\"app42Fault\":{\"httpErrorCode\":" + httpErrorCode + ",\"appErrorCode\":" + appErrorCode
                + ",\"message\":" + JSONObject.quote(httpErrorCode == 404 ? "Not Found" : httpErrorCode == 401
                ? "Unauthorized" : httpErrorCode == 500 ? "Internal Server Error" : "Bad Request")
                + ",\"details\":" + JSONObject.quote(details) + "}}");
        this.appErrorCode = appErrorCode;
    }

    public int getAppErrorCode() {
        return appErrorCode;
    }
}
