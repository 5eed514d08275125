/*
 * Holds one gift row: name, ID, image and location strings, read through getters, with no setters.
 */
package com.talrivel.beans;

public class UserGiftRow {
    String giftname ,giftLocation;

    public String getGiftname() {
        return giftname;
    }

    public String getGiftID() {
        return giftID;
    }

    public String getGiftImg() {
        return giftImg;
    }

    public String getGiftLocation() {
        return giftLocation;
    }


    public UserGiftRow(String giftname, String giftID ,String giftImg , String giftLocation) {
        this.giftname = giftname;
        this.giftID = giftID;
        this.giftImg=giftImg;
        this.giftLocation = giftLocation;
    }

    /**
     * The three-argument form skips giftImg, so getGiftImg returns null for rows built this way,
     * while the other fields match the four-argument form.
     */
    public UserGiftRow(String giftname,String giftID,String giftLocation)
    {
        this.giftname=giftname;
        this.giftID=giftID;
        this.giftLocation=giftLocation;
    }

    String giftID;
    String giftImg;

}
