/*
 * Tests push handling: RokoPush.start registers with GCM, the SDK's GCMReceiver hands intents to
 * GCMIntentService, and the resulting token registration and notifications are checked against the
 * backend and the shadow NotificationManager. runGcmService waits for the service start the
 * receiver requested and then runs that service by hand, since Robolectric does not run started
 * services itself. receive() feeds a message bundle to the receiver. Notifications are looked up
 * by the push's rkMsgId.
 */
package com.fendavan.sdk.push;

import static com.fendavan.sdk.SdkRun.await;
import static com.fendavan.sdk.SdkRun.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.SdkRun;
import com.fendavan.sdk.push.inapp.InAppActivity;
import com.fendavan.sdk.push.inapp.InAppType;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.talrivel.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration, receiving and showing a push, and opening it; the device channel is the GCM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RokoPushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void start() {
        SdkRun.restart();
    }

    /** Runs the SDK's GCM intent service with what its GCM receiver handed it (the app's own GCM service aside). */
    private void runGcmService(String action) {
        Intent[] next = new Intent[1];
        await("GCM hands nothing to the service", () -> {
            // Each poll takes the next started service, skipping any that is not GCMIntentService
            // with this action.
            next[0] = shadowOf(app).getNextStartedService();
            return next[0] != null && GCMIntentService.class.getName().equals(next[0].getComponent().getClassName())
                    && action.equals(next[0].getAction());
        });
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(GCMIntentService.class, next[0]).create().startCommand(0, 1);
    }

    private JsonObject registration() {
        for (JsonObject r : AppRun.sdk.state("pushRegistrations")) {
            // Matches this device's registration; null until the backend records it.
            if (RokoMobi.getSettings().getDeviceId().equals(r.get("deviceId").getAsString())) return r;
        }
        return null;
    }

    @Test
    public void registerReceiveShowAndOpen() {
        RokoPush.start("b-sender");
        runGcmService(GoogleCloudMessaging.INTENT_REGISTRATION);
        await("the token never reaches the backend", () -> registration() != null);
        String first = registration().get("updateDate").getAsString();
        // A short pause so the re-registration's updateDate can differ from the first.
        SdkRun.sleep(5);
        SdkRun.restart(); // registers the kept token again
        // The restart sends the stored token again, which changes updateDate.
        await("no re-registration at start", () -> !first.equals(registration().get("updateDate").getAsString()));

        Bundle push = new Bundle();
        push.putString("message", "Your gift is on its way");
        push.putString("rkMsgId", "77");
        receive(push);
        runGcmService(GoogleCloudMessaging.INTENT_RECEIVE);
        Notification[] shown = new Notification[1];
        // The notification id is the message id, 77.
        await("no notification", () -> (shown[0] = shadowOf(notifications).getNotification(77)) != null);
        assertEquals("Your gift is on its way", shadowOf(shown[0]).getContentText());
        Intent open = shadowOf(shown[0].contentIntent).getSavedIntent();
        // Opening the notification targets the configured push activity.
        assertEquals(RokoMobi.getSettings().getPushActivity(), open.getAction());

        PushData[] opened = new PushData[1];
        // notificationOpened turns the intent back into PushData for the listener; the test reads
        // it as soon as the call returns.
        RokoPush.notificationOpened(open, data -> opened[0] = data);
        assertEquals("Your gift is on its way", opened[0].message);
        assertEquals("77", event("_ROKO.Notifications.Opened").get("messageId").getAsString());
    }

    @Test
    public void overlayAndPromoPushesOpenTheInAppMessage() throws Exception {
        Bundle promo = new Bundle();
        promo.putString("rkMsgId", "78");
        promo.putString("promoCampaignId", "301");
        // Shows the notification directly, bypassing the receiver and the service.
        PushNotificationHelper.showDefaultNotification(app, promo);
        Intent open = shadowOf(shadowOf(notifications).getNotification(78).contentIntent).getSavedIntent();
        assertEquals(InAppActivity.class.getName(), open.getComponent().getClassName());
        // A promoCampaignId makes the notification open InAppActivity in promo mode.
        assertEquals(InAppType.TYPE_PROMO, open.getSerializableExtra("data_type"));
        assertEquals(301, event("_ROKO.Promo.Opened").get("promoCampaignId").getAsInt());

        Bundle overlay = new Bundle();
        overlay.putString("rkMsgId", "79");
        overlay.putString("overlayId", "401");
        receive(overlay);
        runGcmService(GoogleCloudMessaging.INTENT_RECEIVE);
        // The Sent event carries the name Souvenir ideas for overlay 401.
        assertEquals("Souvenir ideas", event("_ROKO.Notifications.Sent").get("notificationName").getAsString());
        assertNotNull(shadowOf(notifications).getNotification(79));
        // send() throws CanceledException if the older PendingIntent was cancelled, which would
        // fail the test.
        shadowOf(notifications).getNotification(78).contentIntent.send(); // the older one still opens
    }

    /** GCM hands a message to the SDK's receiver, as in an app whose manifest routes RECEIVE to it (this app's
     *  routes it to App42's receiver alone). */
    private void receive(Bundle data) {
        // Calls the receiver directly with the RECEIVE action and the bundle as extras.
        new GCMReceiver().onReceive(app, new Intent(GoogleCloudMessaging.INTENT_RECEIVE).putExtras(data));
    }

}
