/*
 * Shows one instabot conversation as a chat: bot questions and user answers are balloons in a
 * RecyclerView, and the current node's actions become up to two bottom buttons. onCreate loads the
 * cached conversation data from Instabot, marks it as sent, restores or creates the retained
 * DataFragment, then applyScheme styles the views and expands the current node. A button press
 * logs analytics events and either moves to a child node or leaves the chat through a link, an app
 * page, a share or close. Static fields hold a deferred post-share action and a session-end
 * trigger, which other code runs through doPostAction and fireSessionEndEvent.
 */
package com.fendavan.sdk.instabot;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.RokoWebViewActivity;
import com.fendavan.sdk.share.RokoShare;
import com.fendavan.sdk.tools.RokoColorUtils;
import com.fendavan.sdk.tools.ThreadUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InstabotActivity extends Activity {

    private static final String TAG = InstabotActivity.class.getSimpleName();
    /**
     * Delay in milliseconds between adding a bot balloon and showing the answer buttons;
     * expandTree passes it to postDelayed.
     */
    private static final long TYPING_ANIMATION_DURATION = 1000;
    /**
     * Set by applyPostAction after a share and run once by doPostAction; static so it can be
     * reached without an activity reference.
     */
    private static PostAction postAction;
    /**
     * Replaced in each onCreate and cleared after it fires, so fireSessionEndEvent logs at most
     * once per trigger.
     */
    private static SessionEnd sessionEndTrigger;
    /**
     * nanoTime at which the session began; 0 means no session is running, and onCreate only sets
     * it then.
     */
    private static long sessionTime;
    RecyclerViewAdapter adapter;
    List<Balloon> items = new ArrayList<Balloon>();
    InstabotResponse.Data.ConversationTree currentTree;
    InstabotResponse.Data.ConversationTree conversationTree;
    RelativeLayout rootView;
    LinearLayout bottomButtons;
    Button btLeft;
    Button btRight;
    Button btClose;
    ImageView delimiter;
    RecyclerView recyclerView;
    InstabotResponse.Data.MessageStyle scheme;
    Typeface bottomButtonsFont;
    Typeface messageTextFont;
    long conversationId;
    private Drawable icon;
    private DataFragment dataFragment;
    /**
     * True until the first button press; reported in the Closed and UserInput events.
     */
    private boolean isInitialQuestion = true;
    private String questionText;
    /**
     * Set to false when state is restored from the retained fragment, because the current
     * question's balloon is already in the restored list and would be added twice.
     */
    private boolean showBotBalloon = true;
    private long conversationNodeId;
    /**
     * nanoTime taken at the end of onCreate; the Closed and Completed events subtract it to get
     * timeInApp.
     */
    private long currentInstabotTime;

    /**
     * Runs the pending action at most once, then clears it; does nothing if no share set one.
     */
    public static void doPostAction() {
        Log.i(TAG, "doPostAction: ");
        if (postAction != null) {
            postAction.doAction();
            postAction = null;
        }
    }

    /**
     * Logs SessionEnded through the trigger made in the latest onCreate, then clears it so a
     * second call does nothing.
     */
    public static void fireSessionEndEvent() {
        Log.i(TAG, "fireSessionEndEvent: ");
        if (sessionEndTrigger != null) {
            sessionEndTrigger.fireEvent();
            sessionEndTrigger = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies the chat state into the retained fragment before the activity is torn down, so
        // the new instance can resume at the same node with the same balloons.
        dataFragment.setItems(items);
        dataFragment.setCurrentTree(currentTree);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // timeInApp is nanoseconds divided by 1,000,000,000, truncated to whole seconds:
        // 2,500,000,000 ns gives 2.
        RokoLogger.addEvents(new Event("_ROKO.Conversation.Closed")
                .set("conversationId", conversationId)
                .set("conversationNodeId", conversationNodeId)
                .set("timeInApp", (System.nanoTime() - currentInstabotTime) / 1000000000)
                .set("isInitialQuestion", isInitialQuestion));
        currentInstabotTime = 0;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.InstabotTheme);
        setContentView(R.layout.instabot_layout);

        // The event reads the static sessionTime, so the duration covers every chat opened since
        // the session began; resetting it to 0 lets the next onCreate start a new session.
        sessionEndTrigger = new SessionEnd() {
            @Override
            public void fireEvent() {
                RokoLogger.addEvents(new Event("_ROKO.Conversation.SessionEnded")
                        .set("conversationId", conversationId)
                        .set("timeInApp", (System.nanoTime() - sessionTime) / 1000000000));
                sessionTime=0;
            }
        };

        rootView = (RelativeLayout) findViewById(R.id.instabot);

        recyclerView = (RecyclerView) findViewById(R.id.chat);
        bottomButtons = (LinearLayout) findViewById(R.id.bottomButtons);
        btLeft = (Button) findViewById(R.id.btLeft);
        btRight = (Button) findViewById(R.id.btRight);
        btClose = (Button) findViewById(R.id.btClose);
        delimiter = (ImageView) findViewById(R.id.delimiter);

        // All buttons start hidden; applyScheme shows the close button when it has text, and
        // expandTree shows the answer buttons the node needs.
        btLeft.setVisibility(View.GONE);
        btRight.setVisibility(View.GONE);
        btClose.setVisibility(View.GONE);
        delimiter.setVisibility(View.GONE);

        AssetManager assetManager = getAssets();
        try {
            // Both fonts are optional: if a file is missing the field stays null and the views
            // keep their default typeface, and any error while listing assets is only printed.
            List<String> fonts = Arrays.asList(assetManager.list("fonts"));

            if (fonts.contains("HelveticaNeueBold.ttf")) {
                bottomButtonsFont = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueBold.ttf");
            }
            if (fonts.contains("HelveticaNeue.ttf")) {
                messageTextFont = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue.ttf");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing extra gives 0, which has no map entry unless a conversation with id 0 was
        // cached.
        conversationId = getIntent().getLongExtra("conversationId", 0);
        long eventActionId = getIntent().getLongExtra("eventActionId", 0);

        InstabotResponse.Data data = Instabot.instabots.get(conversationId);
        // Without cached data there is no style or tree to show, so the activity ends here before
        // any view setup reads scheme.
        if (data == null) {
            Log.e(TAG, "Can't open Instabot with conversationId: " + conversationId + ".\n Instabot dump:\n" + Instabot.instabots.toString());
            finish();
            return;
        }
        scheme = data.messageStyle;
        conversationTree = data.conversationTree;

        // With id 7 and event action 3 the path becomes
        // /instabot/conversations/7/markAsSentCmd?applicationSessionUUID=<session>&eventActionId=3;
        // the event action part is added only for positive ids. This request and the Sent event
        // happen on every onCreate, re-creation included.
        String markAsUsedUrl = String.format(RokoMobi.getSettings().apiUrl + "/instabot/conversations/%d/markAsSentCmd?applicationSessionUUID=%s", conversationId, RokoMobi.getSettings().getSessionId());
        if (eventActionId > 0) {
            markAsUsedUrl += "&eventActionId=" + eventActionId;
        }
        RokoHttp.POST(markAsUsedUrl, null, null);
        RokoLogger.updateEventActions();
        RokoLogger.addEvents(new Event("_ROKO.Conversation.Sent")
                .set("conversationId", conversationId));

        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RokoLogger.addEvents(new Event("_ROKO.Conversation.Closed")
                        .set("conversationId", conversationId)
                        .set("conversationNodeId", conversationNodeId)
                        .set("timeInApp", (System.nanoTime() - currentInstabotTime) / 1000000000)
                        .set("isInitialQuestion", isInitialQuestion));
                finish();
            }
        });

        // Retained fragment keeps the chat state across configuration changes
        FragmentManager fm = getFragmentManager();
        // On first creation a new fragment is registered under the tag "data"; on re-creation the
        // retained one supplies the previous balloons and node.
        dataFragment = (DataFragment) fm.findFragmentByTag("data");

        if (dataFragment == null) {
            dataFragment = new DataFragment();
            fm.beginTransaction().add(dataFragment, "data").commit();
        } else {
            items = dataFragment.getItems();
            currentTree = dataFragment.getCurrentTree();
            showBotBalloon = false;
        }

        // A fresh chat starts at the root of the conversation tree.
        if (currentTree == null) {
            currentTree = conversationTree;
        }
        // The adapter gets the same list object that expandTree and the click listener append to,
        // so notifyItemInserted is enough to show new balloons.
        adapter = new RecyclerViewAdapter(items, data);

        // The icon is downloaded off the UI thread; balloons already in the list get it in the
        // loop, and later balloons take it from the icon field when they are created.
        if (scheme.useChatIcon && scheme.chatIconFileGroup != null) {
            ThreadUtils.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    // Only the first file of the group is used, through the url on its nested file
                    // object.
                    if (scheme.chatIconFileGroup.files[0].file.url != null) {
                        try {
                            InputStream is = (InputStream) new URL(scheme.chatIconFileGroup.files[0].file.url).getContent();
                            icon = Drawable.createFromStream(is, "instaicon");
                            for (Balloon balloon : items) {
                                balloon.icon = icon;
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }


        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Stacking from the end keeps a short chat at the bottom of the screen, next to the
        // buttons.
        llm.setStackFromEnd(true);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        // Must run after the adapter and layout manager are set, because applyScheme ends by
        // expanding the current node, which notifies the adapter.
        applyScheme(scheme);

        // Reset on each onCreate, so timeInApp in Closed and Completed counts only this instance;
        // sessionTime keeps an earlier start if a session is still running.
        currentInstabotTime = System.nanoTime();
        if (sessionTime==0){
            sessionTime = System.nanoTime();
        }
    }

    /**
     * Colours come from the style's colour strings through RokoColorUtils; the close button
     * appears only when its text is non-null and non-empty.
     */
    private void applyScheme(InstabotResponse.Data.MessageStyle scheme) {
        rootView.setBackgroundColor(RokoColorUtils.getColor(scheme.backgroundColor));
        if (scheme.closeButtonText != null && !scheme.closeButtonText.isEmpty()) {
            btClose.setVisibility(View.VISIBLE);
            btClose.setText(scheme.closeButtonText);
            btClose.setTextColor(RokoColorUtils.getColor(scheme.closeButtonTextColor));
        }

        bottomButtons.setBackgroundColor(RokoColorUtils.getColor(scheme.inputButtonColor));
        btLeft.setTextColor(RokoColorUtils.getColor(scheme.inputButtonTextColor));
        btRight.setTextColor(RokoColorUtils.getColor(scheme.inputButtonTextColor));
        if (bottomButtonsFont != null) {
            btLeft.setTypeface(bottomButtonsFont);
            btRight.setTypeface(bottomButtonsFont);
        }

        // With a multiply of 0, LightingColorFilter replaces each pixel's RGB with the added
        // colour and keeps alpha, so the delimiter takes the button text colour.
        ColorFilter filter = new LightingColorFilter(0x00000000, RokoColorUtils.getColor(scheme.inputButtonTextColor));
        delimiter.setColorFilter(filter);

        // Expanding the node last means the buttons it shows already have their colours and fonts.
        expandTree(currentTree);


    }

    /**
     * Makes the node current, records its id and question for later events, and adds its bot
     * balloon unless showBotBalloon is false. Buttons appear after 1000 ms when a balloon was
     * added and with no delay otherwise. The node is expected to have at least one action; only
     * the first two get buttons.
     */
    private void expandTree(final InstabotResponse.Data.ConversationTree tree) {
        currentTree = tree;
        conversationNodeId = tree.objectId;
        questionText = tree.messageText;
        long delay = 0;
        if (showBotBalloon) {
            items.add(new Balloon(Balloon.Type.BOT, tree.messageText, icon, messageTextFont));
            adapter.notifyItemInserted(items.size() - 1);
            recyclerView.scrollToPosition(items.size() - 1);
            delay = TYPING_ANIMATION_DURATION;
        }

        // The Handler is created on the UI thread during onCreate or a click, so the button
        // updates also run on it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                btLeft.setVisibility(View.VISIBLE);
                applyActionToButton(tree.actions[0], btLeft);

                if (tree.actions.length > 1) {
                    btRight.setVisibility(View.VISIBLE);
                    delimiter.setVisibility(View.VISIBLE);
                    applyActionToButton(tree.actions[1], btRight);

                } else {
                    btRight.setVisibility(View.GONE);
                    delimiter.setVisibility(View.GONE);
                }
            }
        }, delay);
    }

    /**
     * A null action hides the button, so a gap in the actions array shows no button for that slot.
     */
    private void applyActionToButton(final InstabotResponse.Data.ConversationTree.Action action, Button button) {
        if (action != null) {
            button.setVisibility(View.VISIBLE);
            button.setText(action.buttonText);
            button.setOnClickListener(new InstabotOnClickListener(action));
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses what runs when doPostAction is called after a share; an unknown or null
     * sharePostAction leaves any earlier postAction in place.
     */
    private void applyPostAction(final InstabotResponse.Data.ConversationTree.Action action) {

        if ("appPage".equals(action.sharePostAction)) {
            postAction = new PostAction() {
                @Override
                public void doAction() {
                    startInstabotIntent(action);
                }
            };
        } else if ("link".equals(action.sharePostAction)) {
            postAction = new PostAction() {
                @Override
                public void doAction() {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action.externalUrl)));
                }
            };
        } else if ("close".equals(action.sharePostAction)) {
            postAction = new PostAction() {
                @Override
                public void doAction() {
                    finish();
                }
            };
        }

    }

    /**
     * Opens the app page named in the settings, with the action's parameters as a JSON string
     * under "parameters", and closes the chat.
     */
    private void startInstabotIntent(final InstabotResponse.Data.ConversationTree.Action action) {
        Intent intent = new Intent(RokoMobi.getSettings().getInstabotActivity());
        intent.putExtra("parameters", new Gson().toJson(action.parameters));
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Any pending post action is dropped when this instance is destroyed, configuration
        // changes included.
        postAction = null;
        super.onDestroy();
    }

    interface PostAction {
        void doAction();
    }

    interface SessionEnd {
        void fireEvent();
    }

    /**
     * Handles one answer button: logs UserInput, logs Completed for every type except textPrompt,
     * then acts on actionType; an unknown type only logs.
     */
    private class InstabotOnClickListener implements View.OnClickListener {
        private InstabotResponse.Data.ConversationTree.Action action;

        public InstabotOnClickListener(InstabotResponse.Data.ConversationTree.Action action) {
            this.action = action;
        }

        @Override
        public void onClick(View view) {

            RokoLogger.addEvents(new Event("_ROKO.Conversation.UserInput")
                    .set("conversationId", conversationId)
                    .set("conversationNodeId", conversationNodeId)
                    .set("conversationActionId", action.objectId)
                    .set("isInitialQuestion", isInitialQuestion)
                    .set("questionText", questionText)
                    .set("buttonText", action.buttonText));

            // After the first press every later event reports isInitialQuestion as false.
            isInitialQuestion = false;

            if (!"textPrompt".equals(action.actionType)) {
                RokoLogger.addEvents(new Event("_ROKO.Conversation.Completed")
                        .set("conversationId", conversationId)
                        .set("timeInApp", (System.nanoTime() - currentInstabotTime) / 1000000000));
            }

            // Echoes the button text as a user balloon, hides the buttons while keeping their
            // space (INVISIBLE), and moves to the child node, which adds the next bot balloon and
            // shows new buttons after the delay.
            if ("textPrompt".equals(action.actionType)) {

                items.add(new Balloon(Balloon.Type.USER, action.buttonText, icon, messageTextFont));
                adapter.notifyItemInserted(items.size() - 1);
                recyclerView.scrollToPosition(items.size() - 1);
                showBotBalloon = true;

                btLeft.setVisibility(View.INVISIBLE);
                btRight.setVisibility(View.INVISIBLE);
                delimiter.setVisibility(View.INVISIBLE);

                expandTree(action.childNode);
            } else if ("appPage".equals(action.actionType)) {

                startInstabotIntent(action);

            } else if ("share".equals(action.actionType)) {
                // The share screen opens over this activity, which stays open; the post action
                // saved next runs only when doPostAction is called.
                new RokoShare(InstabotActivity.this, String.valueOf(action.objectId)).show(InstabotActivity.this, true);
                applyPostAction(action);
            } else if ("link".equals(action.actionType)) {
                if (!URLUtil.isNetworkUrl((action.externalUrl)) && !(action.externalUrl.contains("://"))) {
                    action.externalUrl = "http://" + action.externalUrl;
                }
                if (!URLUtil.isNetworkUrl((action.externalUrl)) || !Patterns.WEB_URL.matcher(action.externalUrl).matches()) {
                    Log.e(TAG, "incorrect url: " + action.externalUrl);
                } else {
                    Intent i = new Intent(InstabotActivity.this, RokoWebViewActivity.class);
                    i.putExtra("URL", action.externalUrl);
                    startActivity(i);
                }
                // The chat closes whether the link opened or was rejected.
                finish();
            } else if ("close".equals(action.actionType)) {
                finish();
            }
        }
    }

}
