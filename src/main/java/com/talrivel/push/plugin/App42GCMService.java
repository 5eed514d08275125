/*
 * Turns each GCM message into a notification and, for chat messages, also into a stored pending
 * chat. onHandleIntent runs on the IntentService worker thread and handles only GCM receive
 * intents that carry a message extra. onMessage tries to read the text as JSON. A chat type is
 * saved to Realm and announced by the IncomingMsg and PendingMessages broadcasts. The msg text, or
 * the raw text when it is not JSON, goes to NotiMessage and showNotification.
 */
package com.talrivel.push.plugin;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.talrivel.R;
import com.talrivel.activities.DashBoard;
import com.talrivel.beans.PushChatNotificationModel;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the push messages App42GCMReceiver hands over. The extra "message" is the App42 push
 * text: the JSON object the app sends (user, notificationType, msg, profileimg, id, ...) or plain
 * text. Its msg is left in NotiMessage for DashBoard (a "#page" suffix opens that page) and shown
 * as a notification that opens DashBoard. A chat message is also stored for the pending-messages
 * list and announced to an open chat and to that list.
 */
public class App42GCMService extends IntentService {

    /**
     * Static, so only the latest push text is kept; every message overwrites it.
     */
    public static String NotiMessage = "";

    private static final String CHANNEL_ID = "talrivel_push";

    public App42GCMService() {
        super("App42GCMService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String message = intent.getStringExtra("message");
            if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()) && message != null) {
                onMessage(message);
            }
        } finally {
            // Runs on every path, or the wake lock taken by startWakefulService in the receiver
            // would stay held.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void onMessage(String message) {
        String msg = message;
        try {
            JSONObject data = new JSONObject(message);
            msg = data.getString("msg");
            // A missing notificationType throws after msg has been read, so the push is still
            // shown with its msg text but nothing is stored or broadcast.
            if (data.getString("notificationType").equals("chat")) {
                // Stored before the broadcasts, so a receiver that reloads from Realm finds the
                // new chat.
                storePendingChat(data);
                sendBroadcast(new Intent("IncomingMsg").putExtra("REFRESH_CHAT", 1));
                sendBroadcast(new Intent("PendingMessages").putExtra("REFRESH_PENDING_CHATS", 1));
            }
        } catch (JSONException e) {
            // plain text push
        }
        NotiMessage = msg;
        showNotification(msg);
    }

    /**
     * Every key is required: a missing one throws JSONException before anything is written,
     * onMessage then skips the broadcasts, and the notification still shows msg.
     */
    private void storePendingChat(JSONObject data) throws JSONException {
        final PushChatNotificationModel model = new PushChatNotificationModel();
        model.setUsername(data.getString("user"));
        model.setMsg(data.getString("msg"));
        model.setImg(data.getString("profileimg"));
        model.setBadge(data.getString("pendingMsgCount"));
        model.setId(data.getString("id"));
        RealmConfiguration realmConfig = new RealmConfiguration.Builder(this).build();
        Realm realm = Realm.getInstance(realmConfig);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealm(model);
            }
        });
    }

    private void showNotification(String msg) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; creating a channel whose id already
        // exists leaves it as it is, so doing this for every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(this, DashBoard.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent; each one opens DashBoard the same way, clearing activities above it.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build();
        // The id comes from the current time, so pushes arriving in different milliseconds get
        // separate notifications instead of replacing one another.
        manager.notify((int) System.currentTimeMillis(), notification);
    }
}
