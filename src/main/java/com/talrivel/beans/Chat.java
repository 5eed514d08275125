/*
 * Holds one chat message with its sender, the other party, an image reference and a send-time
 * string, all set once in the constructor and only read back.
 */
package com.talrivel.beans;

public class Chat {
    String msg;
    String username;
    String buddyName;
    String chatPic;

    public String getChatPic() {
        return chatPic;
    }

    public String getSendedOn() {
        return sendedOn;
    }

    private final String sendedOn;

   /**
    * Arguments arrive in the order username, buddyName, msg, time, image, which differs from the
    * field order.
    */
   public Chat(String username, String buddyName, String msg, String on, String chatImg)
    {
        this.msg=msg;
        this.username=username;
        this.buddyName=buddyName;
        this.chatPic=chatImg;
        this.sendedOn=on;
    }

    public String getMsg() {
        return msg;
    }

    public String getUsername() {
        return username;
    }

    public String getBuddyName() {
        return buddyName;
    }
}
