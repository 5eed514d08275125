/*
 * Groups the data of one gift record in a single mutable object: the gift's name, price,
 * description, type, image, origin and expected date, a username, name and profile image, the
 * deliverer and trip it is linked to with trip coordinates, three approval image slots with a
 * description, and deal, approval and delivery dates. All thirty values enter through one
 * positional constructor, and afterwards every field except giftID can be replaced through its
 * setter. Dates, prices and coordinates are plain strings that are never parsed here, and status
 * values are ints. It implements Serializable and holds only String and int fields, so an instance
 * can be written out whole with Java serialization.
 */
package com.talrivel.beans;

import java.io.Serializable;

public class Gift implements Serializable {
    /**
     * Status values are stored as raw ints with no range check; the constructor or a setter writes
     * whatever int it is given, so the meaning of each number is set by the code that reads it.
     */
    int successfullyDelivered,isRequestConfirmed,giftApproved;
    String buddyRelation;
    /**
     * finalCharges and giftPrice are strings, so no rounding or currency handling happens here,
     * and any arithmetic on them needs parsing first.
     */
    String finalCharges;
    String transactionID;
    String type;
    /**
     * Date fields (dealDate, approvalDate, deliveryDate, giftExpectedDate) keep the text they were
     * given; comparing them needs parsing, because string order matches date order only for
     * formats such as year-month-day.
     */
    String dealDate;
    String profile_img;
    String username;
    String approvalDate;
    String name;
    String deliveryDate;

    String giftPrice;
    String giftName;
    String giftDesc;
    String giftType;
    String giftBringFromLoc;
    String giftExpectedDate;
    String giftImgUrl;
    String giftDeliverByUserName;
    /**
     * The three approval image slots are separate fields declared in the order 3, 2, 1, and the
     * constructor takes them as Img3, travelerTripID, Img2, Img1, so positional arguments are easy
     * to mix up.
     */
    String giftApprovalImg3;
    String travelerTripID;
    String giftApprovalImg2;
    String giftApprovalImg1;
    /**
     * Trip coordinates are kept as strings; text that is not a number is stored unchanged and
     * fails only when it is parsed later.
     */
    String tripLat;
   String tripLng;

    public String getApprovalDate() {
        return approvalDate;
    }

    public String getGiftApprovalDesc() {
        return giftApprovalDesc;
    }

    String giftApprovalDesc;
    String giftDeliverByName;


    public String getGiftID() {
        return giftID;
    }

    /**
     * giftID is the only final field and has no setter, so it stays fixed for the object's life
     * while every other value can change.
     */
    private final String giftID;

    public int getSuccessfullyDelivered() {
        return successfullyDelivered;
    }

    public String getBuddyRelation() {
        return buddyRelation;
    }

    public String getFinalCharges() {
        return finalCharges;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getType() {
        return type;
    }

    public String getDealDate() {
        return dealDate;
    }

    public String getProfile_img() {
        return profile_img;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }
    public String getDeliveryDate() {
        return deliveryDate;
    }

    /**
     * isRequestConfirmed, like successfullyDelivered and giftApproved, is returned as the stored
     * int, not turned into a boolean.
     */
    public int getIsRequestConfirmed() {
        return isRequestConfirmed;
    }

    public String getGiftPrice() {
        return giftPrice;
    }

    public String getGiftName() {
        return giftName;
    }

    public String getGiftDesc() {
        return giftDesc;
    }

    public String getGiftType() {
        return giftType;
    }

    public String getGiftBringFromLoc() {
        return giftBringFromLoc;
    }

    public String getGiftExpectedDate() {
        return giftExpectedDate;
    }

    public String getGiftImgUrl() {
        return giftImgUrl;
    }

    public String getGiftDeliverByUserName() {
        return giftDeliverByUserName;
    }

    public String getGiftApprovalImg3() {
        return giftApprovalImg3;
    }

    public String getTravelerTripID() {
        return travelerTripID;
    }

    public String getGiftApprovalImg2() {
        return giftApprovalImg2;
    }

    public String getGiftApprovalImg1() {
        return giftApprovalImg1;
    }

    public String getTripLat() {
        return tripLat;
    }

    public String getTripLng() {
        return tripLng;
    }

    public int getGiftApproved() {
        return giftApproved;
    }

    /**
     * Takes thirty positional values whose order differs from the field declarations; giftID comes
     * first but is assigned last. Neighbouring parameters share a type, so the compiler cannot
     * catch a swap such as giftName for giftPrice, and a null string argument is stored as null.
     */
    public Gift(String giftID,int successfullyDelivered, String buddyRelation, String finalCharges, String transactionID, String type, String dealDate, String profile_img, String username, String approvalDate, String name,String deliveryDate,int isRequestConfirmed,String giftPrice,String giftName,String giftDesc,String giftType,String giftBringFromLoc,String giftExpectedDate,String giftImgUrl,String giftDeliverByUserName,String giftApprovalImg3,String travelerTripID,String giftApprovalImg2,String giftApprovalImg1,String tripLat,String tripLng,int giftApproved,String giftApprovalDesc,String giftDeliverByName) {
        this.successfullyDelivered=successfullyDelivered;
        this.buddyRelation = buddyRelation;
        this.finalCharges = finalCharges;
        this.transactionID = transactionID;
        this.type = type;
        this.dealDate = dealDate;
        this.profile_img = profile_img;
        this.username=username;
        this.approvalDate=approvalDate;
        this.name=name;
        this.deliveryDate=deliveryDate;
        this.isRequestConfirmed=isRequestConfirmed;
        this.giftPrice=giftPrice;
        this.giftName=giftName;
        this.giftDesc=giftDesc;
        this.giftType=giftType;
        this.giftBringFromLoc=giftBringFromLoc;
        this.giftExpectedDate=giftExpectedDate;
        this.giftImgUrl=giftImgUrl;
        this.giftDeliverByUserName=giftDeliverByUserName;
        this.giftApprovalImg3=giftApprovalImg3;
        this.travelerTripID=travelerTripID;
        this.giftApprovalImg2=giftApprovalImg2;
        this.giftApprovalImg1=giftApprovalImg1;
        this.tripLat=tripLat;
        this.tripLng=tripLng;
        this.giftApproved=giftApproved;
        this.giftApprovalDesc=giftApprovalDesc;
        this.giftDeliverByName=giftDeliverByName;
        this.giftID=giftID;
    }

    /**
     * Each setter overwrites one field without checks; because instances are passed by reference,
     * the change is seen by every holder of the same object.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setSuccessfullyDelivered(int successfullyDelivered) {
        this.successfullyDelivered = successfullyDelivered;
    }

    public void setBuddyRelation(String buddyRelation) {
        this.buddyRelation = buddyRelation;
    }

    public void setFinalCharges(String finalCharges) {
        this.finalCharges = finalCharges;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDealDate(String dealDate) {
        this.dealDate = dealDate;
    }

    public void setProfile_img(String profile_img) {
        this.profile_img = profile_img;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setApprovalDate(String approvalDate) {
        this.approvalDate = approvalDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public void setIsRequestConfirmed(int isRequestConfirmed) {
        this.isRequestConfirmed = isRequestConfirmed;
    }

    public void setGiftPrice(String giftPrice) {
        this.giftPrice = giftPrice;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
    }

    public void setGiftDesc(String giftDesc) {
        this.giftDesc = giftDesc;
    }

    public void setGiftType(String giftType) {
        this.giftType = giftType;
    }

    public void setGiftBringFromLoc(String giftBringFromLoc) {
        this.giftBringFromLoc = giftBringFromLoc;
    }

    public void setGiftExpectedDate(String giftExpectedDate) {
        this.giftExpectedDate = giftExpectedDate;
    }

    public void setGiftImgUrl(String giftImgUrl) {
        this.giftImgUrl = giftImgUrl;
    }

    public void setGiftDeliverByUserName(String giftDeliverByUserName) {
        this.giftDeliverByUserName = giftDeliverByUserName;
    }

    public void setGiftApprovalImg3(String giftApprovalImg3) {
        this.giftApprovalImg3 = giftApprovalImg3;
    }

    public void setTravelerTripID(String travelerTripID) {
        this.travelerTripID = travelerTripID;
    }

    public void setGiftApprovalImg2(String giftApprovalImg2) {
        this.giftApprovalImg2 = giftApprovalImg2;
    }

    public void setGiftApprovalImg1(String giftApprovalImg1) {
        this.giftApprovalImg1 = giftApprovalImg1;
    }

    public void setTripLat(String tripLat) {
        this.tripLat = tripLat;
    }

    public void setTripLng(String tripLng) {
        this.tripLng = tripLng;
    }

    public void setGiftApproved(int giftApproved) {
        this.giftApproved = giftApproved;
    }

    public void setGiftApprovalDesc(String giftApprovalDesc) {
        this.giftApprovalDesc = giftApprovalDesc;
    }

    public void setGiftDeliverByName(String giftDeliverByName) {
        this.giftDeliverByName = giftDeliverByName;
    }

    /**
     * Returns the value given as the constructor's last argument or the one set later through
     * setGiftDeliverByName.
     */
    public String getGiftDeliverByName() {
        return giftDeliverByName;
    }
}
