/*
 * Calls RokoStickers' pack and sticker lookups against a restarted SDK backend. Each Got callback
 * is read with ok or failure right after its call, and successful bodies are parsed into JSON
 * through the body helper.
 */
package com.fendavan.sdk.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendavan.sdk.SdkRun;
import com.fendavan.sdk.SdkRun.Got;
import com.fendavan.sdk.http.Response;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sticker packs and stickers. */
@RunWith(RobolectricTestRunner.class)
public class RokoStickersTest {

    /**
     * Takes the success Response from the Got and parses its body text as a JSON object.
     */
    private static JsonObject body(Got g) {
        return new JsonParser().parse(g.<Response>ok().body).getAsJsonObject();
    }

    @Test
    public void packsAndStickers() {
        SdkRun.restart();
        Got packs = new Got(), pack = new Got(), sticker = new Got(), none = new Got();
        // A null pack id with the query "limit=1" lists packs and must yield a one-element data
        // array, while an id such as "1002" returns a single object under data.
        RokoStickers.getStickerpacks(null, "limit=1", packs.as(RokoStickers.CallbackRokoStickers.class));
        assertEquals(1, body(packs).getAsJsonArray("data").size());
        RokoStickers.getStickerpacks("1002", null, pack.as(RokoStickers.CallbackRokoStickers.class));
        assertEquals("Gifts", body(pack).getAsJsonObject("data").get("name").getAsString());
        RokoStickers.getStickers("1102", null, sticker.as(RokoStickers.CallbackRokoStickers.class));
        assertEquals("Suitcase", body(sticker).getAsJsonObject("data").get("name").getAsString());
        // An unknown id fails instead of succeeding: code 404 with "NotFound" in the body.
        RokoStickers.getStickers("9999", null, none.as(RokoStickers.CallbackRokoStickers.class));
        assertEquals(404, none.<Response>failure().code);
        assertTrue(none.<Response>failure().body.contains("NotFound"));
    }
}
