/*
 * Opens the instabot chat screen for a conversation and fetches the conversation's definition
 * first when needed. The shared static map caches each conversation's parsed data by id.
 * InstabotActivity reads that map when it starts and finishes at once if the id is missing, so the
 * map must hold the entry before the activity is launched. The string overloads parse the id and
 * delegate to the long version; the one-argument overload passes 0 as the event action id.
 */
package com.fendavan.sdk.instabot;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Instabot {

    private static final String TAG = Instabot.class.getSimpleName();

    /**
     * Keyed by conversation id; written by the HTTP success callback here and read by
     * InstabotActivity.onCreate.
     */
    public static Map<Long, InstabotResponse.Data> instabots = new ConcurrentHashMap<Long, InstabotResponse.Data>();

    public void show(final long conversationId, final long eventActionId) {
        final Intent intent = new Intent(RokoMobi.getInstance().getApplicationContext(), InstabotActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("conversationId", conversationId);
        intent.putExtra("eventActionId", eventActionId);

        // A request is made when nothing is cached or the cached copy says the send limit was
        // reached, so a limited conversation is checked again on every call; otherwise the cached
        // data is used and the activity starts without a request.
        if (instabots.get(conversationId) == null || instabots.get(conversationId).isSentLimitReached) {
            String url = RokoMobi.getSettings().apiUrl + "/instabot/conversations/" + conversationId + "?resolve=messageStyle,conversationTree&applicationSessionUUID=" + RokoMobi.getSettings().getSessionId();
            RokoHttp.GET(url, new ResponseCallback() {
                @Override
                public void success(Response response) {
                    Log.d(TAG, "success: " + response.body);
                    try {
                        InstabotResponse instabotResponse = new Gson().fromJson(response.body, InstabotResponse.class);
                        InstabotResponse.Data data = instabotResponse.data;
                        instabots.put(conversationId, data);
                        // The fresh data is cached either way, but the activity starts only when
                        // the server says another send is allowed.
                        if (!data.isSentLimitReached) {
                            RokoMobi.getInstance().getApplicationContext().startActivity(intent);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "show: activity haven't been added to manifest");
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(Response response) {
                    Log.d(TAG, "failure: " + response.code);
                }
            });
        } else {
            RokoMobi.getInstance().getApplicationContext().startActivity(intent);
        }
    }

    public void show(final String conversationId) {
        // Long.valueOf throws NumberFormatException for a non-numeric id such as "abc"; "42" opens
        // conversation 42 with event action 0.
        show(Long.valueOf(conversationId).longValue(), 0L);
    }

    public void show(final String conversationId, final long eventActionId) {
        show(Long.valueOf(conversationId).longValue(), eventActionId);
    }
}
