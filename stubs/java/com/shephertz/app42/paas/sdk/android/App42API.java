/* Stands in for the App42 client's entry point: keeps the app context and builds the services. */
package com.shephertz.app42.paas.sdk.android;

import android.content.Context;

import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.buddy.BuddyService;
import com.shephertz.app42.paas.sdk.android.gallery.AlbumService;
import com.shephertz.app42.paas.sdk.android.gallery.PhotoService;
import com.shephertz.app42.paas.sdk.android.push.PushNotificationService;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.shephertz.app42.paas.sdk.android.upload.UploadService;
import com.shephertz.app42.paas.sdk.android.user.UserService;

public class App42API {

    /** The keys name the app in the cloud; the in-process store serves this one app, so only the context is kept. */
    public static void initialize(Context context, String apiKey, String secretKey) {
        App42Store.context = context.getApplicationContext();
    }

    public static UserService buildUserService() {
        return new UserService();
    }

    public static StorageService buildStorageService() {
        return new StorageService();
    }

    public static BuddyService buildBuddyService() {
        return new BuddyService();
    }

    public static PushNotificationService buildPushNotificationService() {
        return new PushNotificationService();
    }

    public static UploadService buildUploadService() {
        return new UploadService();
    }

    public static AvatarService buildAvatarService() {
        return new AvatarService();
    }

    public static AlbumService buildAlbumService() {
        return new AlbumService();
    }

    public static PhotoService buildPhotoService() {
        return new PhotoService();
    }
}
