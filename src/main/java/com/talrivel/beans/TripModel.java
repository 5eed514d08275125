/*
 * Holds trip data with optional gift-delivery details: the route (fromPlace, toPlace), from and to
 * dates, a username, name, description and profile image, and status fields for a linked gift.
 * Four constructors each fill a different subset of the eighteen fields. Any field a constructor
 * skips keeps its Java default, null for strings and 0 for the two ints, until its setter is
 * called; every field has both a getter and a setter. It implements Serializable and holds only
 * String and int fields.
 */
package com.talrivel.beans;

import java.io.Serializable;

public class TripModel implements Serializable {
    /**
     * Fields are declared in several places in the class; only constructor parameter order, not
     * declaration position, affects how values land.
     */
    String username,fromDate,deliveryGiftID,giftDeliverOfUserName,giftDeliverOfName;

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    String deliveryDate,toDate;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsRequestConfirmed() {
        return isRequestConfirmed;
    }

    public void setIsRequestConfirmed(int isRequestConfirmed) {
        this.isRequestConfirmed = isRequestConfirmed;
    }

    public String getApprovalDate() {
        return approvalDate;
    }

    public void setApprovalDate(String approvalDate) {
        this.approvalDate = approvalDate;
    }

    public int getSuccessfullyDelivered() {
        return successfullyDelivered;
    }

    public void setSuccessfullyDelivered(int successfullyDelivered) {
        this.successfullyDelivered = successfullyDelivered;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDealDate() {
        return dealDate;
    }

    public void setDealDate(String dealDate) {
        this.dealDate = dealDate;
    }

    public String getProfile_img() {
        return profile_img;
    }

    public void setProfile_img(String profile_img) {
        this.profile_img = profile_img;
    }

    String name;
    String approvalDate;
    /**
     * The two int statuses stay 0 when built by any of the first three constructors, so a stored 0
     * cannot be told apart from a value that was never supplied.
     */
    int isRequestConfirmed;
    String desc;
    String fromPlace;
    String toPlace;
    String tripID;
    int successfullyDelivered;
    String type;
    String dealDate;
    String profile_img;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getToPlace() {
        return toPlace;
    }

    public void setToPlace(String toPlace) {
        this.toPlace = toPlace;
    }

    public String getFromPlace() {
        return fromPlace;
    }

    public void setFromPlace(String fromPlace) {
        this.fromPlace = fromPlace;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getTripID() {
        return tripID;
    }

    public void setTripID(String tripID) {
        this.tripID = tripID;
    }

    public String getDeliveryGiftID() {
        return deliveryGiftID;
    }

    public void setDeliveryGiftID(String deliveryGiftID) {
        this.deliveryGiftID = deliveryGiftID;
    }

    public String getGiftDeliverOfUserName() {
        return giftDeliverOfUserName;
    }

    public void setGiftDeliverOfUserName(String giftDeliverOfUserName) {
        this.giftDeliverOfUserName = giftDeliverOfUserName;
    }

    public String getGiftDeliverOfName() {
        return giftDeliverOfName;
    }

    public void setGiftDeliverOfName(String giftDeliverOfName) {
        this.giftDeliverOfName = giftDeliverOfName;
    }

    /**
     * Fills only desc, toPlace and tripID; for example, new TripModel("Books", "Paris", "t1")
     * leaves fromPlace, both dates, username and the gift fields null and both ints 0.
     */
    public TripModel(String desc,String toPlace,String tripID)
    {
        this.desc=desc;
        this.toPlace=toPlace;
       this.tripID=tripID;
    }

    /**
     * Takes toDate before fromDate and toPlace before fromPlace, so passing them in from-to order
     * silently reverses the route; desc and profile_img stay null.
     */
    public TripModel(String username, String name, String toDate, String fromDate, String toPlace, String fromPlace,String tripID)
    {
        this.username=username;
        this.toDate=toDate;
        this.fromDate=fromDate;
        this.toPlace=toPlace;
        this.name=name;
        this.fromPlace=fromPlace;
        this.tripID=tripID;
    }

    /**
     * Same as the seven-argument form, with profile_img and desc inserted after name; the
     * gift-delivery fields, dates of deal, approval and delivery, and both ints stay at their
     * defaults.
     */
    public TripModel(String username, String name,String profile_img, String desc, String toDate, String fromDate, String toPlace, String fromPlace,String tripID)
    {
        this.username=username;
        this.desc=desc;
        this.toDate=toDate;
        this.fromDate=fromDate;
        this.toPlace=toPlace;
        this.name=name;
        this.profile_img=profile_img;
        this.fromPlace=fromPlace;
        this.tripID=tripID;
    }


    /**
     * Fills all eighteen fields, with desc first and tripID last. Here fromDate precedes toDate,
     * the opposite of the seven- and nine-argument constructors, while toPlace still precedes
     * fromPlace, so date arguments copied from those calls end up swapped.
     */
    public TripModel(String desc, String username, String name, int isRequestConfirmed, String approvalDate, int successfullyDelivered, String deliveryDate, String type, String dealDate, String profile_img,  String toPlace,String fromPlace,String fromDate,String toDate,String giftDeliverOfUserName,
                     String giftDeliverOfName,
                     String deliveryGiftID,String tripID)
    {
        this.desc=desc;
        this.username = username;
        this.name = name;
        this.isRequestConfirmed = isRequestConfirmed;
        this.approvalDate = approvalDate;
        this.successfullyDelivered = successfullyDelivered;
        this.deliveryDate = deliveryDate;
        this.type = type;
        this.dealDate = dealDate;
        this.profile_img = profile_img;
        this.giftDeliverOfUserName=giftDeliverOfUserName;
        this.giftDeliverOfName=giftDeliverOfName;
        this.deliveryGiftID=deliveryGiftID;
        this.toPlace=toPlace;
        this.fromPlace=fromPlace;
        this.fromDate=fromDate;
        this.toDate=toDate;
      this.tripID=tripID;


    }


}
