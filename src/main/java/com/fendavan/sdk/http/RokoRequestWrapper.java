package com.fendavan.sdk.http;

import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.rokomobi.Settings;

/**
 * Wraps the callback of every request that does not opt out (setUserCmd opts out: it runs before a
 * session exists; login too: its 401 is a wrong password). A 401 answer to a request sent with a
 * session means the session has expired, so the session is dropped and the user is anonymous again.
 */
public class RokoRequestWrapper {

    public ResponseCallback wrap(final ResponseCallback callback) {
        final String session = RokoMobi.getSettings().authSession;
        return new ResponseCallback() {
            @Override
            public void success(Response response) {
                if (callback != null) {
                    callback.success(response);
                }
            }

            @Override
            public void failure(Response response) {
                Settings settings = RokoMobi.getSettings();
                if (response.code == 401 && session != null && session.equals(settings.authSession)) {
                    Log.w("RokoHttp", "session expired");
                    settings.authSession = null;
                    settings.sessionExpirationDate = null;
                }
                if (callback != null) {
                    callback.failure(response);
                }
            }
        };
    }
}
