/*
 * Drives the Instabot conversation: an event action or Instabot.show starts InstabotActivity, and
 * the tests click its answer buttons as the bot's replies appear. start() sets the app page the
 * conversation leads to, restarts the SDK to prove the setting survives, and waits for event
 * actions to load. The helpers next() and answer() wait on started intents and on button text by
 * advancing the main looper. The second test follows a share answer into the share sheet fragment,
 * picks a channel, and checks the page opened after the sheet closes.
 */
package com.fendavan.sdk.instabot;

import static com.fendavan.sdk.SdkRun.await;
import static com.fendavan.sdk.SdkRun.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.SdkRun;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.share.RokoShareViewController;
import com.talrivel.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The Instabot conversation screen, opened by an event action, and its share answer (which opens the share sheet). */
@RunWith(RobolectricTestRunner.class)
public class InstabotTest {
    /**
     * Custom action the final answer's intent must carry; registered as the Instabot activity in
     * start().
     */
    private static final String APP_PAGE = "com.talrivel.activities.INSTABOT_ACTIVITY";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        // The second restart checks that the Instabot activity setting is persisted and reloaded.
        SdkRun.restart();
        RokoMobi.getSettings().setInstabotActivity(APP_PAGE);
        SdkRun.restart();
        assertEquals("the Instabot target is not restored", APP_PAGE, RokoMobi.getSettings().getInstabotActivity());
        await("event actions never load", () -> !RokoMobi.getSettings().eventActionList.isEmpty());
        shadowOf(app).clearNextStartedActivities();
    }

    private static Intent next(ContextWrapper from) {
        Intent[] next = new Intent[1];
        // Polls the given context's shadow, because the bot activity and the application each
        // record their own started activities.
        await("nothing opens", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The answer button ID once the bot has "typed" and shows TEXT on it. */
    private static Button answer(InstabotActivity bot, int id, String text) {
        Button b = bot.findViewById(id);
        // Advances the main looper in 500 ms steps, at most 8 times (4 s), until the button shows
        // the expected text after the bot's typing delay.
        for (int i = 0; i < 8 && !text.contentEquals(b.getText()); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Fails showing the last text seen if the loop ran out.
        assertEquals(text, b.getText().toString());
        return b;
    }

    @Test
    public void eventOpensTheConversationAndAnswersLeadToTheAppPage() {
        RokoLogger.addEvents(new Event("How to Use"));
        Intent open = next(app);
        assertEquals(InstabotActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<InstabotActivity> c = Robolectric.buildActivity(InstabotActivity.class, open).setup();
        InstabotActivity bot = c.get();
        // items holds the conversation's messages in order, starting with the bot's greeting.
        assertEquals("Hi! Need an idea for a gift from abroad?", bot.items.get(0).message);
        // The backend records a conversation send whose who field ends with this session id.
        await("not marked as sent", () -> AppRun.sdk.state("conversationSends").stream()
                .anyMatch(s -> s.get("who").getAsString().endsWith(RokoMobi.getSettings().getSessionId())));

        answer(bot, R.id.btLeft, "Yes, please").performClick();
        // The reply to the first answer sits at index 2 of items.
        assertEquals("Souvenir ideas lists what travellers bring home.", bot.items.get(2).message);
        answer(bot, R.id.btLeft, "Show ideas").performClick();
        // The last answer starts the app page from the bot activity, so its shadow is polled.
        Intent page = next(bot);
        assertEquals(APP_PAGE, page.getAction());
        // parameters is a JSON string whose first key, page, is 6.
        assertTrue(page.getStringExtra("parameters").startsWith("{\"page\":6"));
        assertTrue(bot.isFinishing());
        // The click is also logged as a user-input event carrying the button text.
        event("_ROKO.Conversation.UserInput", "buttonText", "Show ideas");

        c.pause().stop().destroy(); // the app goes to the background
        // Tearing the activity down ends the conversation session, logged with conversation id
        // 501.
        event("_ROKO.Conversation.SessionEnded", "conversationId", "501");
    }

    @Test
    public void shareAnswerOpensTheShareSheetThenThePostSharePage() {
        // Opens conversation 501 directly instead of through an event action.
        new Instabot().show(501, 0);
        InstabotActivity bot = Robolectric.buildActivity(InstabotActivity.class, next(app)).setup().get();
        answer(bot, R.id.btRight, "Tell a friend").performClick();
        // Runs pending work so the share fragment gets added.
        AppRun.idle();
        RokoShareViewController sheet = (RokoShareViewController) bot.getFragmentManager().findFragmentByTag("roko_share");
        await("the share sheet shows nothing", () -> sheet.getView() != null && sheet.getView().getVisibility() == View.VISIBLE);
        GridView channels = sheet.getView().findViewById(R.id.share_channel);
        // The share sheet lists five channels.
        assertEquals(5, channels.getAdapter().getCount());
        // Clicks position 1 using the adapter's own view for it.
        channels.performItemClick(channels.getAdapter().getView(1, null, channels), 1, 1); // sms
        // Picking a channel opens the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, next(bot).getAction());
        event("_ROKO.Share.Shared", "channelName", "sms");

        // Closing the sheet runs the conversation's post-share action, which opens the app page
        // with page 22.
        sheet.getView().findViewById(R.id.share_close_text).performClick();
        AppRun.idle();
        Intent page = next(bot);
        assertEquals("the post-share action does not run", APP_PAGE, page.getAction());
        assertTrue(page.getStringExtra("parameters").startsWith("{\"page\":22"));
        assertTrue(bot.isFinishing());
    }
}
