/*
 * Bundles one gift notification entry: username, name, address, gift name and the gift and trip
 * IDs, all set in the constructor and read through getters.
 */
package com.talrivel.beans;

public class GiftNotificationItem {
    String img;

    public String getUsername() {
        return username;
    }

    public String getGiftID() {
        return giftID;
    }

    public String getTripID() {
        return tripID;
    }

    String name, addr, giftname, username, giftID, tripID;

    /**
     * Arguments are stored as given, null included; username is the first parameter although it is
     * declared after name and addr.
     */
    public GiftNotificationItem(String username, String name, String addr, String giftname, String giftID, String tripID) {
        this.addr = addr;
        this.name = name;
        this.giftname = giftname;
        this.username = username;
        this.giftID = giftID;
        this.tripID = tripID;
    }

    public String getImg() {
        return img;
    }

    public String getName() {
        return name;
    }

    public String getAddr() {
        return addr;
    }

    public String getGiftname() {
        return giftname;
    }
}
