/* Stands in for the App42 client's push result: the user, device token and message a push call dealt with. */
package com.shephertz.app42.paas.sdk.android.push;

import com.shephertz.app42.paas.sdk.android.App42Response;

public class PushNotification extends App42Response {

    private final String userName, deviceToken, message;

    PushNotification(String userName, String deviceToken, String message) {
        super("userName", userName, "deviceToken", deviceToken, "message", message);
        this.userName = userName;
        this.deviceToken = deviceToken;
        this.message = message;
    }

    public String getUserName() {
        return userName;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getMessage() {
        return message;
    }

    /** Messages are handed to the device channel at once and never expire here. */
    public String getExpiry() {
        return null;
    }
}
