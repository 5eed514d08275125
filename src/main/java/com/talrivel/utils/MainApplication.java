/*
 * Application created once per process: onCreate stores the instance for getInstance, then
 * initialises Pref, App42 with the configured keys, and the Stripe key, all before any activity
 * starts. The rest holds values that screens set and read through getInstance(). Nothing is saved,
 * so every value is empty again in a new process.
 */
package com.talrivel.utils;

import android.app.Application;
import android.widget.TextView;

import com.talrivel.beans.GiftNotificationItem;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.user.User;
import com.stripe.Stripe;
import com.tramsun.libs.prefcompat.Pref;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * The application: sets up preferences, the App42 client and the Stripe key, and holds the values
 * screens hand to each other (picked image, history documents, the signed-in user, ...).
 */
public class MainApplication extends Application {

    /**
     * Null until onCreate runs.
     */
    private static MainApplication instance;

    private String selectedImg;
    private CircleImageView chooseImgView;
    private TextView fileName;
    private String giftpic1;
    private File imgFile;
    /**
     * Null until a screen sets it; the getter returns the very list given to the setter, so either
     * side sees the other's changes.
     */
    private ArrayList<Storage.JSONDocument> historyData;
    private ArrayList<Storage.JSONDocument> tripHistoryData;
    /**
     * Final and created with the object: getGiftData returns this same list every time, and
     * callers change it in place since there is no setter.
     */
    private final ArrayList<GiftNotificationItem> giftData = new ArrayList<>();
    // Set as setUser and read as getUser_2: one user.
    private User user;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the SDK calls so getInstance already works while they run.
        instance = this;
        Pref.init(this);
        App42API.initialize(this, Configuration.APP42_API_KEY, Configuration.APP42_SECRET_KEY);
        Stripe.apiKey = Configuration.STRIPE_API_KEY;
    }

    public String getSelectedImg() {
        return selectedImg;
    }

    public void setSelectedImg(String selectedImg) {
        this.selectedImg = selectedImg;
    }

    public CircleImageView getChooseImgView() {
        return chooseImgView;
    }

    public void setChooseImgView(CircleImageView chooseImgView) {
        this.chooseImgView = chooseImgView;
    }

    public TextView getFileName() {
        return fileName;
    }

    public void setFileName(TextView fileName) {
        this.fileName = fileName;
    }

    public String getGiftpic1() {
        return giftpic1;
    }

    public void setGiftpic1(String giftpic1) {
        this.giftpic1 = giftpic1;
    }

    public File getImgFile() {
        return imgFile;
    }

    public void setImgFile(File imgFile) {
        this.imgFile = imgFile;
    }

    public ArrayList<Storage.JSONDocument> getHistoryData() {
        return historyData;
    }

    public void setHistoryData(ArrayList<Storage.JSONDocument> historyData) {
        this.historyData = historyData;
    }

    public ArrayList<Storage.JSONDocument> getTripHistoryData() {
        return tripHistoryData;
    }

    public void setTripHistoryData(ArrayList<Storage.JSONDocument> tripHistoryData) {
        this.tripHistoryData = tripHistoryData;
    }

    public ArrayList<GiftNotificationItem> getGiftData() {
        return giftData;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser_2() {
        return user;
    }
}
