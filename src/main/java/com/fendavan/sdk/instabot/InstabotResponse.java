/*
 * Gson model of the instabot conversation response: data holds the send flags, the message style
 * and the root of the conversation tree. Each tree node holds its question text and its actions,
 * and an action can point to a child node, so the tree nests as deeply as the JSON does. Instabot
 * caches the data object and InstabotActivity reads it.
 */
package com.fendavan.sdk.instabot;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;

import java.util.Map;

public class InstabotResponse extends BaseResponse {
    public Data data;

    public class Data extends BaseObject {
        public String name;
        public String status;
        public String applicationName;
        public boolean isSentToUser;
        /**
         * Instabot.show starts the chat only when this is false and fetches again while the cached
         * copy has it true.
         */
        public boolean isSentLimitReached;
        public MessageStyle messageStyle;
        public ConversationTree conversationTree;

        class MessageStyle {
            public String backgroundColor;
            public String dialogueColor;
            public String userDialogueColor;
            public String inputButtonColor;
            public String dialogueTextColor;
            public String userDialogueTextColor;
            public String inputButtonTextColor;
            public String closeButtonText;
            public String closeButtonTextColor;
            public boolean useChatIcon;
            public ChatIconFileGroup chatIconFileGroup;

            class ChatIconFileGroup extends BaseObject {
                public File[] files;
                /**
                 * InstabotActivity reads files[0].file.url, so the url is taken from the nested
                 * file, not from the outer one.
                 */
                class File extends BaseObject {
                    String alias;
                    File file;
                    String url;
                }
            }
        }

        class ConversationTree extends BaseObject {
            public Action[] actions;
            public String messageText;

            class Action extends BaseObject {
                public String actionType;
                public String buttonText;
                public String sharePostAction;
                public String externalUrl;
                /**
                 * Followed by InstabotActivity when a textPrompt action is chosen.
                 */
                public ConversationTree childNode;
                /**
                 * Turned back into JSON and passed as the "parameters" extra when an app page is
                 * opened.
                 */
                public Map parameters;
            }
        }
    }
}
