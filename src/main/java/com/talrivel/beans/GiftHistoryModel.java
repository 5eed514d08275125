/*
 * Holds one gift history entry: image, deliverer username, gift name, delivery and creation dates,
 * gift ID and trip ID, set only in the constructor and read through getters.
 */
package com.talrivel.beans;

public class GiftHistoryModel {

    String giftImg, deliverByUsername, giftID, travelerTripID,giftCreatedDate,deliveryDate,giftName;

    public String getTravelerTripID() {
        return travelerTripID;
    }

    public  String getGiftImg() {
        return giftImg;
    }

    public String getGiftID() {
        return giftID;
    }

    public String getGiftCreatedDate() {
        return giftCreatedDate;
    }

    /**
     * Parameter order differs from field order: giftName and the two dates come before giftID and
     * travelerTripID. The delieveryDate argument fills deliveryDate, which getDelieveryDate
     * returns.
     */
    public GiftHistoryModel(String giftImg, String deliverByUsername,String giftName,String delieveryDate,String giftCreatedDate,  String giftID, String travelerTripID) {
        this.giftImg = giftImg;
        this.deliverByUsername = deliverByUsername;
        this.giftID = giftID;
        this.travelerTripID = travelerTripID;
        this.giftCreatedDate=giftCreatedDate;
        this.deliveryDate=delieveryDate;
        this.giftName=giftName;
    }

    public String getDeliverByUsername() {
        return deliverByUsername;
    }

    public String getDelieveryDate() {
        return deliveryDate;
    }

    public String getGiftName() {
        return giftName;
    }
}
