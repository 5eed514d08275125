package com.fendavan.sdk.http;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.rokomobi.Settings;

import java.net.HttpURLConnection;

/**
 * Puts the SDK headers on every request, read from the current settings: the API token (manifest
 * meta-data ROKOMobiAPIToken, or prefs "apiToken") and, once a user is set or logged in, the
 * session key.
 */
public class RokoHeadersApplier {

    public static final String HEADER_API_TOKEN = "X-Api-Token";
    public static final String HEADER_SESSION_KEY = "X-Session-Key";

    public void apply(HttpURLConnection connection) {
        Settings settings = RokoMobi.getSettings();
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        if (settings.apiToken != null) {
            connection.setRequestProperty(HEADER_API_TOKEN, settings.apiToken);
        }
        if (settings.authSession != null) {
            connection.setRequestProperty(HEADER_SESSION_KEY, settings.authSession);
        }
    }
}
