/*
 * Stores one chat push notification, with username, message, image, badge and id as strings, each
 * with a getter and setter. Because it extends RealmObject, Realm persists these fields, and with
 * no explicit constructor the implicit no-argument one is what Realm uses.
 */
package com.talrivel.beans;

import io.realm.RealmObject;

public class PushChatNotificationModel extends RealmObject{

    String username;
    String msg;
    String img;
    /**
     * badge is held as text, so any counting on it requires parsing it first.
     */
    String badge;
    String id;

    public String getUsername() {
        return username;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
