package com.fendavan.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.stub.SdkBackend;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK starts against its backend stand-in and an analytics event reaches it through RokoHttp. */
@RunWith(RobolectricTestRunner.class)
public class RokoLoggerTest {

    @Test
    public void eventReachesTheBackend() throws Exception {
        SdkBackend backend = SdkBackend.start();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            ctx.getSharedPreferences("_RokoMobi", Context.MODE_PRIVATE).edit()
                    .putString("apiUrl", backend.url()).putString("apiToken", backend.token()).commit();
            RokoLogger.TRACKING_INTERVAL = 200;
            RokoMobi.start(ctx);

            RokoLogger.addEvents(new Event("Menu").set("Page", "Home"));

            JsonObject menu = null;
            for (int i = 0; i < 100 && menu == null; i++) {
                Thread.sleep(100);
                for (JsonObject e : backend.events()) {
                    if ("Menu".equals(e.get("name").getAsString())) menu = e;
                }
            }
            assertNotNull("the Menu event never reached the backend", menu);
            assertEquals("Home", menu.getAsJsonObject("properties").get("Page").getAsString());
        } finally {
            backend.stop();
        }
    }
}
