/*
 * Robolectric tests of the App42 push path. `signedIn` registers a user through `AppRun` and waits
 * until a device token lands in `Pref`. `push` sends a message map through App42, checks that
 * exactly one started service is `App42GCMService`, runs its `onHandleIntent` directly, and picks
 * the resulting notification by its text. The tests share static state, such as
 * `App42GCMService.NotiMessage`, `App42Store.TOKENS` and the device token preference.
 */
package com.talrivel.push.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Store;
import com.talrivel.AppRun;
import com.talrivel.R;
import com.talrivel.activities.DashBoard;
import com.talrivel.beans.PushChatNotificationModel;
import com.talrivel.fragments.HistoryFragment;
import com.tramsun.libs.prefcompat.Pref;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** App42 pushes: DashBoard registers this device, a push becomes a notification, a "#page" push opens its page. */
@RunWith(RobolectricTestRunner.class)
public class App42PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dashBoardStoresItsGcmTokenWithApp42() {
        signedIn("j_token");
        // The device token saved in preferences must be among the tokens App42 holds for this
        // user.
        assertTrue(App42Store.TOKENS.get("j_token").contains(Pref.getString("DEVICE_TOKEN")));
    }

    @Test
    public void eachPushTypeIsNotifiedAndAChatIsKeptForThePendingList() {
        signedIn("j_push");
        // Each row holds type, addressee and text. A null addressee, as in `giftBuyApproval`,
        // leaves the "user" key out of the message.
        String[][] pushes = {{"chat", "j_bob", "j_bob - see you at the airport"},
                {"sendRequest", "j_push", "Hi, I saw that you have a trip, Want to connect with you, Please accept my request."},
                {"acceptRequest", "j_push", "Talrivel - Gift request accepted by j_bob"},
                {"confirmGiftRequest", "j_push", "Gift is confirmed by j_bob"},
                {"giftBuyApproval", null, "Gift approval is sent by  j_bob"}};
        for (String[] p : pushes) {
            Notification n = push("j_push", p[0], p[1], p[2]);
            assertEquals(p[2], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // `NotiMessage` is static and holds the text of the last push handled.
            assertEquals(p[2], App42GCMService.NotiMessage);
        }
        int incoming = 0, pending = 0;
        // Broadcasts are counted over all five pushes together.
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            if ("IncomingMsg".equals(b.getAction()) && b.getIntExtra("REFRESH_CHAT", 0) == 1) incoming++;
            if ("PendingMessages".equals(b.getAction()) && b.getIntExtra("REFRESH_PENDING_CHATS", 0) == 1) pending++;
        }
        // Both counts are joined into one string, so a failure shows them side by side; "1 1"
        // means only one push refreshed each screen.
        assertEquals("only the chat push refreshes the chat screens", "1 1", incoming + " " + pending);
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder(app).build());
        // The chat is kept under the "j_bob" username. Its badge of 1 matches the
        // "pendingMsgCount" of "1" sent by `push`.
        PushChatNotificationModel kept = realm.where(PushChatNotificationModel.class).equalTo("username", "j_bob").findAll().get(0);
        assertEquals("j_bob - see you at the airport 1", kept.getMsg() + " " + kept.getBadge());
    }

    @Test
    public void tappingAPushThatEndsInAPageOpensThatPage() {
        signedIn("j_page");
        Notification n = push("j_page", "acceptRequest", "j_page", "Your gift request was accepted #history");
        // The intent saved in the notification's `PendingIntent` is what a tap launches, so
        // `DashBoard` is built with it.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class, open).setup().get();
        AppRun.idle();
        assertTrue(dashBoard.getSupportFragmentManager().findFragmentById(R.id.fragment_layout) instanceof HistoryFragment);
        // `NotiMessage` is expected to be cleared to "" once the page is opened.
        assertEquals("", App42GCMService.NotiMessage);
    }

    private void signedIn(String user) {
        AppRun.register(user, "Jay " + user);
        // The device token arrives after registration returns, so this waits until the preference
        // is non-empty.
        AppRun.until("a device token", () -> !Pref.getString("DEVICE_TOKEN", "").isEmpty());
    }

    /** Sends a push as the app builds it to USER through App42, runs the service it reaches, returns its notification. */
    private Notification push(String user, String type, String addressee, String msg) {
        HashMap<String, String> message = new HashMap<>();
        if (addressee != null) message.put("user", addressee);
        message.put("notificationType", type);
        message.put("msg", msg);
        message.put("profileimg", "");
        message.put("id", "42");
        message.put("pendingMsgCount", "1");
        // An exception from the send is rethrown as an `AssertionError`, so a failed send fails
        // the test.
        App42API.buildPushNotificationService().sendPushMessageToUser(user, message, new App42CallBack() {
            public void onSuccess(Object response) {
            }

            public void onException(Exception ex) {
                throw new AssertionError(ex);
            }
        });
        // Queued work is drained so the delivery can start the service before it is looked up.
        AppRun.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(App42GCMService.class.getName(), started.getComponent().getClassName());
        // A second `getNextStartedService` returning null proves only one service was started.
        assertNull("a second service got the push", shadowOf(app).getNextStartedService());
        Robolectric.buildService(App42GCMService.class, started).create().get().onHandleIntent(started);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier pushes in the same test leave their notifications in place, so the match is by
        // text.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (msg.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) return n;
        }
        throw new AssertionError("no notification " + msg);
    }
}
