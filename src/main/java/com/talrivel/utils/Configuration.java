package com.talrivel.utils;

/**
 * Names and keys the app is built with. dbName and collectionName are the literals the gift and trip
 * forms insert into, so every reader finds what they wrote.
 */
public class Configuration {

    public static final String dbName = "kwwadioDB";
    public static final String collectionName = "tripAndGiftDetails2";
    // {giftUserName, travellerID, tripID, giftID} documents written when a gift request is accepted
    public static final String buddyRelationshipcollectionName = "buddyRelationship";
    // one document per user, keyed "username", written by StripeConnectActivity
    public static final String stripeCollectionName = "stripeAccounts";

    public static final String APP42_API_KEY = "talrivel-app42-api-key";
    public static final String APP42_SECRET_KEY = "talrivel-app42-secret-key";
    public static final String GCM_SERVER_KEY = "talrivel-gcm-server-key";
    public static final String GOOGLE_PROJECT_NO = "100000000001";
    public static final String STRIPE_API_KEY = "talrivel-stripe-secret-key";

    // Base of the souvenir-ideas web API (authenticate, getIdeas, searchIdeas under /api/public).
    public static String souvinerApiBase = "https://souvenirs.example";
}
