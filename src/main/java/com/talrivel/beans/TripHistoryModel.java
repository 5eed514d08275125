/*
 * Describes one trip: the from and to locations and dates, plus the trip ID, creation time and a
 * linked gift ID, all passed to the constructor.
 */
package com.talrivel.beans;

public class TripHistoryModel {

    String  fromLoc, toLoc, fromDate,toDate;

    /**
     * These three fields are final and fixed once the constructor runs. Note that the constructor
     * takes giftID before createdAt.
     */
    private final String tripID,tripCreatedAt,giftID;

    public String getGiftID() {
        return giftID;
    }




    public TripHistoryModel(String fromLoc, String toLoc, String fromDate, String toDate, String tripID, String giftID, String createdAt) {
        this.fromLoc = fromLoc;
        this.toLoc = toLoc;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.tripID = tripID;
        this.tripCreatedAt=createdAt;
        this.giftID=giftID;
    }


    public String getFromLoc() {
        return fromLoc;
    }

    public String getToLoc() {
        return toLoc;
    }

    public String getFromDate() {
        return fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public String getTripID() {
        return tripID;
    }

    public String getTripCreatedAt() {
        return tripCreatedAt;
    }
}
