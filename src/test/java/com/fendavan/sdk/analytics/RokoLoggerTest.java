/*
 * Checks that events added through RokoLogger reach the backend, read back with event() and
 * events(), and how EventsStore's cache of pending batches behaves when sending fails. Tests point
 * RokoMobi's apiUrl or apiToken at an unreachable port, a wrong token or a local socket that never
 * answers, then restore the saved value and check what was sent and what stayed under the
 * "_pending_events" key. The last test follows an event action from the loaded eventActionList to
 * the InAppActivity it starts and the text that screen shows.
 */
package com.fendavan.sdk.analytics;

import static com.fendavan.sdk.SdkRun.await;
import static com.fendavan.sdk.SdkRun.event;
import static com.fendavan.sdk.SdkRun.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.SdkRun;
import com.fendavan.sdk.push.inapp.InAppActivity;
import com.fendavan.sdk.push.inapp.InAppType;
import com.talrivel.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/** Analytics events with batching and retry, and event actions (with the in-app message they open). */
@RunWith(RobolectricTestRunner.class)
public class RokoLoggerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        SdkRun.restart();
    }

    @Test
    public void eventReachesTheBackend() {
        // Passes a property with an empty key and an event with an empty name; only the named
        // event is expected, without the empty-key property.
        RokoLogger.addEvents(new Event("B.Menu").set("Page", "Home").set("", "dropped"), new Event(""));
        assertEquals("Home", event("B.Menu").get("Page").getAsString());
        assertFalse(event("B.Menu").has(""));
        // Each event carries the current application session UUID.
        assertEquals(RokoMobi.getSettings().getSessionId(), events("B.Menu").get(0).get("applicationSessionUUID").getAsString());
    }

    @Test
    public void ioFailureRequeuesAndCaches4xxDrops() {
        // Opens the same store the logger writes, so the test can inspect the pending batch.
        EventsStore store = new EventsStore(app);
        // Saved so they can be restored after each forced failure.
        String url = RokoMobi.getSettings().apiUrl, token = RokoMobi.getSettings().apiToken;
        RokoMobi.getSettings().apiUrl = "http://127.0.0.1:1/v1"; // nothing listens there
        RokoLogger.addEvents(new Event("B.Offline"));
        // An IO failure must put the batch into the pending cache instead of dropping it.
        await("a failed batch is not cached", () -> store.getValue("_pending_events").toString().contains("B.Offline"));
        RokoMobi.getSettings().apiUrl = url;
        // Once the URL is back the cached batch is resent; event() waits for it to arrive.
        event("B.Offline");
        // The pause gives any duplicate send time to arrive before counting exactly one.
        SdkRun.sleep(600);
        assertEquals(1, events("B.Offline").size());
        assertTrue("a sent batch stays cached", store.getValue("_pending_events").isEmpty());

        // A wrong token makes the backend refuse the batch with a 4xx answer.
        RokoMobi.getSettings().apiToken = "wrong";
        RokoLogger.addEvents(new Event("B.Refused"));
        // After the refusal the cache holds only an empty events array, so the refused events are
        // not kept for retry.
        await("a refused batch is not recorded", () -> store.getValue("_pending_events").toString().contains("\"events\":[]"));
        RokoMobi.getSettings().apiToken = token;
        RokoLogger.addEvents(new Event("B.After"));
        event("B.After");
        // B.After arriving proves sending resumed, so B.Refused being absent means it was never
        // resent.
        assertTrue(events("B.Refused").isEmpty());
    }

    @Test
    public void lateFailureRequeuesItsOwnBatch() throws Exception {
        String sid = RokoMobi.getSettings().getSessionId(), url = RokoMobi.getSettings().apiUrl;
        // Waits for this session's start-up init event so the slow batch is not mixed up with it.
        await("no first batch", () -> events("_ROKO.SDK.Init").stream().anyMatch(e -> sid.equals(e.get("applicationSessionUUID").getAsString())));
        // Port 0 lets the OS pick a free port.
        ServerSocket slow = new ServerSocket(0); // takes the request and drops it a second later
        // Accepts one connection and holds it a second without answering before closing it, so the
        // client sees its failure late.
        new Thread(() -> {
            try (Socket s = slow.accept()) {
                SdkRun.sleep(1000);
            } catch (IOException ignored) {
            }
        }).start();
        RokoMobi.getSettings().apiUrl = "http://127.0.0.1:" + slow.getLocalPort() + "/v1";
        RokoLogger.addEvents(new Event("B.Slow"));
        // 500 ms puts the request on the slow socket before the URL is switched back.
        SdkRun.sleep(500);
        RokoMobi.getSettings().apiUrl = url;
        RokoLogger.addEvents(new Event("B.Quick")); // sent and answered while B.Slow waits
        event("B.Quick");
        // The late failure must requeue B.Slow's own batch rather than the one sent since, so
        // B.Slow still reaches the backend.
        event("B.Slow");
        // Closes the listener; the accepted socket is closed by its try-with-resources.
        slow.close();
    }

    @Test
    public void batchCachedByAnEarlierRunIsSentAtStart() {
        String sid = RokoMobi.getSettings().getSessionId();
        await("no first batch", () -> events("_ROKO.SDK.Init").stream().anyMatch(e -> sid.equals(e.get("applicationSessionUUID").getAsString())));
        SdkRun.sleep(300); // its answer clears the cache
        // Writes a batch under an older session UUID straight into the cache, as a previous run
        // would leave it.
        new EventsStore(app).addEntry("_pending_events", "{\"applicationSessionUUID\":\"old\",\"events\":[{\"name\":\"B.Cached\"}]}");
        // The restart must send the cached batch at start-up, which event() then waits for.
        SdkRun.restart();
        event("B.Cached");
    }

    @Test
    public void eventActionOpensItsInAppMessage() {
        // Event actions load asynchronously at start, so the test waits before firing the
        // triggering event.
        await("event actions never load", () -> !RokoMobi.getSettings().eventActionList.isEmpty());
        // Drops activities started earlier so the next one seen comes from this event.
        shadowOf(app).clearNextStartedActivities();
        RokoLogger.addEvents(new Event("Souvenir ideas"));
        Intent[] shown = new Intent[1];
        // The one-element array lets the lambda hand the started intent back out.
        await("the overlay never opens", () -> (shown[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(InAppActivity.class.getName(), shown[0].getComponent().getClassName());
        assertEquals(InAppType.TYPE_OVERLAY, shown[0].getSerializableExtra("data_type"));

        // Builds the activity from the captured intent so it renders the message.
        Activity inApp = Robolectric.buildActivity(InAppActivity.class, shown[0]).setup().get();
        // The overlay root is the first child of the content view; its third child holds the
        // message text.
        LinearLayout root = (LinearLayout) ((ViewGroup) inApp.findViewById(android.R.id.content)).getChildAt(0);
        await("the overlay shows no message", () -> ((TextView) root.getChildAt(2)).getText().toString().contains("souvenir ideas"));
    }
}
