/*
 * Builds sticker-pack and sticker URLs under the configured API URL and issues GET requests
 * through RokoHttp. Each outcome is passed on unchanged to the caller's callback.
 */
package com.fendavan.sdk.stickers;

import android.support.annotation.NonNull;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;

public class RokoStickers {

    private final static String TAG = "RokoStickers";
    private final static String STICKERPACK_PATH = "/stickers/stickerpacks/";
    private final static String STICKERS_PATH = "/stickers/";

    /**
     * The URL is apiUrl plus the pack path, then the id if it is non-null, then "?" and params if
     * params is non-null. For example, id "7" with params "limit=10" gives
     * apiUrl/stickers/stickerpacks/7?limit=10. params is appended exactly as given.
     */
    public static void getStickerpacks(final String id, String params, @NonNull final CallbackRokoStickers callback) {
        final String requestUrl = RokoMobi.getSettings().apiUrl + STICKERPACK_PATH + (id == null ? "" : id)
                + ((params == null) ? "" : "?" + params);
        Log.d(TAG, "getStickerpacks url=" + requestUrl);
        RokoHttp.GET(requestUrl, null, new ResponseCallback() {
            @Override
            public void success(Response response) {
                callback.success(response);
            }

            @Override
            public void failure(Response response) {
                callback.failure(response);
            }
        });
    }

    /**
     * Builds the URL the same way as getStickerpacks, but under the /stickers/ path.
     */
    public static void getStickers(final String id, final String params, @NonNull final CallbackRokoStickers callback) {

        final String requestUrl = RokoMobi.getSettings().apiUrl + STICKERS_PATH + (id == null ? "" : id)
                + ((params == null) ? "" : "?" + params);
        Log.d(TAG, "getStickers url=" + requestUrl);

        RokoHttp.GET(requestUrl, null, new ResponseCallback() {
            @Override
            public void success(Response response) {
                callback.success(response);
            }

            @Override
            public void failure(Response response) {
                callback.failure(response);
            }
        });
    }


    /**
     * Receives the raw Response on both success and failure.
     */
    public interface CallbackRokoStickers {
        void success(Response response);

        void failure(Response response);
    }
}
