/*
 * Holds the SDK's runtime configuration and device identity. The public constructor reads or
 * creates a device id and a session id in shared preferences, takes the API token from manifest
 * meta-data, and records device model, OS release and app version. It then lets a stored API URL
 * and token replace the defaults, but only when both are stored. The push and instabot activity
 * setters write to preferences, while the install referrer activity lives only in memory.
 */
package com.fendavan.sdk.rokomobi;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.ResponseEventActions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Settings {
    /*
    * Name of library.
    * */
    public static final String name = "RokoMobi";

    /*
    * Library version.
    * */
    public static final String sdkVersion = "1.2.54.2";

    /*
    * User's phoneModel.
    * */
    public String deviceModel;

    /*
    * User's operatingSystem.
    * */
    public String operatingSystem;

    /*
    * Api address.
    * */
    public String apiUrl = "https://api.sdk-backend.example/v1";

    /*
    * this settings used for all api request.
    * */
    public String apiToken;

    /*
    * value of authorization token after logging in.
    * */
    public String authSession = null;

    /*
     * expiration date of the authorization session.
     * */
    public String sessionExpirationDate = null;

    /*
    * device_id unique for each device.
    * */
    private String deviceId;

    /*
     * session_id, kept in shared preferences.
     * */
    private String sessionId;

    public String gcm_sender_id = null;

    private String pushActivity = null;
    private String instabotActivity;
    private String installReferrerActivity = "com.rokomobi.ROKO_INSTALL_REFERRER";

    public String applicationVersion = "";

    /*
    * Empty settings.
    * */
    public final static Settings EMPTY_SETTINGS = new Settings();

    /**
     * Supplies shared preferences and the package manager; it is null in EMPTY_SETTINGS, so
     * methods that write preferences need an instance from the public constructor.
     */
    private RokoMobi rm;

    public List<ResponseEventActions.EventAction> eventActionList = new ArrayList<>();

    private Settings() {
    }

    public static boolean cacheImageInMemory = false;

    public Settings(RokoMobi rm) {
        this.rm = rm;

        // The id is generated once as a random UUID and persisted, so later constructions read
        // back the same value.
        deviceId = rm.getSharedPreferences().getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            rm.getSharedPreferences().edit().putString("deviceId", deviceId).apply();
            Log.i("Settings", "new deviceId " + deviceId);
        }

        // The session id is reused the same way until setSessionId replaces it.
        sessionId = rm.getSharedPreferences().getString("sessionId", null);
        if (sessionId == null) {
            setSessionId();
        }

        // metaData is null when the manifest declares none, which the NullPointerException branch
        // covers, leaving apiToken null.
        try {
            ApplicationInfo app = rm.getPackageManager().getApplicationInfo(rm.getPackageName(), PackageManager.GET_META_DATA);
            apiToken = app.metaData.getString("ROKOMobiAPIToken");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch(NullPointerException e){
            e.printStackTrace();
        }

        // The manufacturer and the model, joined by one space.
        deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        operatingSystem = Build.VERSION.RELEASE;

        try {
            PackageInfo packageInfo = rm.getPackageManager().getPackageInfo(rm.getPackageName(), 0);
            applicationVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Falls back to a fixed action name when no push activity was stored by setPushActivity.
        pushActivity = rm.getSharedPreferences().getString("PUSH_ACTIVITY", "com.rokomobi.PUSH_ACTIVITY");
        instabotActivity = rm.getSharedPreferences().getString("INSTABOT_ACTIVITY", null);
        String sp_apiUrl = rm.getSharedPreferences().getString("apiUrl", null);
        String sp_apiToken = rm.getSharedPreferences().getString("apiToken", null);
        // Both values must be stored together; a stored URL without a token (or the reverse) is
        // ignored, keeping the manifest token and the default URL.
        if ((sp_apiToken != null) & (sp_apiUrl != null)) {
            apiUrl = sp_apiUrl;
            apiToken = sp_apiToken;
        }
    }

    /**
     * Generates a new session id and stores it in shared preferences.
     */
    public void setSessionId() {
        // Overwrites any stored id, so every later construction sees this new session until it is
        // called again.
        sessionId = UUID.randomUUID().toString();
        rm.getSharedPreferences().edit().putString("sessionId", sessionId).apply();
        Log.i("Settings", "New sessionId = " + sessionId);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPushActivity() {
        return pushActivity;
    }

    /**
     * Persisted so that the next constructed Settings reads it back as the push activity.
     */
    public void setPushActivity(String intentName) {
        pushActivity = intentName;
        rm.getSharedPreferences().edit().putString("PUSH_ACTIVITY", intentName).apply();
    }

    public String getInstabotActivity() {
        return instabotActivity;
    }

    public void setInstabotActivity(String intentName) {
        instabotActivity = intentName;
        rm.getSharedPreferences().edit().putString("INSTABOT_ACTIVITY", intentName).apply();
    }

    public String getInstallReferrerActivity() {
        return installReferrerActivity;
    }

    /**
     * Not persisted, so each new Settings starts again from the default action name.
     */
    public void setInstallReferrerActivity(String installReferrerActivity) {
        this.installReferrerActivity = installReferrerActivity;
    }
}
