/*
 * Holds a buddy name, username and image string for one list row; they are set in the constructor
 * and read through getters, and no setters exist.
 */
package com.talrivel.beans;

public class TravellersListModel {
    String buddyNname;
    String userName;
    String img;
    public TravellersListModel(String buddyNname, String un, String img)
    {
        this.buddyNname=buddyNname;
        this.userName=un;
        this.img=img;
    }

    public String getbuddyNname() {
        return buddyNname;
    }

    public String getUserName() {
        return userName;
    }

    public String getImg() {
        return img;
    }
}
