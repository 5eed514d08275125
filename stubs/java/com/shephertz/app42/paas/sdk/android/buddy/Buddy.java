/*
 * Stands in for the App42 client's buddy: a friend request, a friendship or a chat message, seen from userName's
 * side (buddyName is the other user, ownerName wrote the message).
 */
package com.shephertz.app42.paas.sdk.android.buddy;

import com.shephertz.app42.paas.sdk.android.App42Response;

import java.util.Date;

public class Buddy extends App42Response {

    private final String userName, buddyName, ownerName, message, messageId;
    private final Date sendedOn, acceptedOn;

    Buddy(String userName, String buddyName, String ownerName, String message, String messageId, Date sendedOn, Date acceptedOn) {
        super("userName", userName, "buddyName", buddyName, "ownerName", ownerName, "message", message,
                "messageId", messageId, "sendedOn", sendedOn, "acceptedOn", acceptedOn);
        this.userName = userName;
        this.buddyName = buddyName;
        this.ownerName = ownerName;
        this.message = message;
        this.messageId = messageId;
        this.sendedOn = sendedOn;
        this.acceptedOn = acceptedOn;
    }

    public String getUserName() {
        return userName;
    }

    public String getBuddyName() {
        return buddyName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageId() {
        return messageId;
    }

    public Date getSendedOn() {
        return sendedOn;
    }

    public Date getAcceptedOn() {
        return acceptedOn;
    }
}
