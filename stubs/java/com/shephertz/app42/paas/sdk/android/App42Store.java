/*
 * Stands in for the App42 cloud behind the App42 client: one in-memory store that all services share (users,
 * JSON documents, buddy requests/friends/messages, device tokens, avatars, albums), and what the services have in
 * common: answering a callback on the calling thread, ids and times, copying files into the app's storage.
 */
package com.shephertz.app42.paas.sdk.android;

import android.content.Context;
import android.net.Uri;

import com.shephertz.app42.paas.sdk.android.avatar.Avatar;
import com.shephertz.app42.paas.sdk.android.buddy.Buddy;
import com.shephertz.app42.paas.sdk.android.gallery.Album;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.user.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class App42Store {

    /** user name -> user (with password) */
    public static final Map<String, User> USERS = new LinkedHashMap<>();
    /** "db/collection" -> documents in insertion order */
    public static final Map<String, List<Storage.JSONDocument>> DOCS = new HashMap<>();
    /** pending friend requests: userName asked buddyName */
    public static final List<Buddy> REQUESTS = new ArrayList<>();
    /** friendships, one entry for each side (userName's friend buddyName) */
    public static final List<Buddy> FRIENDS = new ArrayList<>();
    /** chat messages: userName (the owner) wrote to buddyName */
    public static final List<Buddy> MESSAGES = new ArrayList<>();
    /** user name -> device tokens */
    public static final Map<String, Set<String>> TOKENS = new HashMap<>();
    /** user name -> avatars, one of them current */
    public static final Map<String, List<Avatar>> AVATARS = new HashMap<>();
    /** "user/album" -> album with all its photos */
    public static final Map<String, Album> ALBUMS = new HashMap<>();
    /** the push channel's server key, as uploaded */
    public static String pushApiKey;
    /** the app's context, kept by App42API.initialize */
    public static Context context;

    public interface Work {
        Object run() throws Exception;
    }

    private App42Store() {
    }

    /** Runs one call against the store and answers it on the calling thread; unexpected failures become 1500. */
    public static void answer(App42CallBack callBack, Work work) {
        Object result;
        try {
            synchronized (App42Store.class) {
                result = work.run();
            }
        } catch (App42Exception e) {
            callBack.onException(e);
            return;
        } catch (Exception e) {
            callBack.onException(new App42Exception(500, 1500, "Internal Server Error: " + e));
            return;
        }
        callBack.onSuccess(result);
    }

    /** Missing or empty parameters: 1400. */
    public static void need(Object... values) {
        for (Object value : values) {
            if (value == null || "".equals(value)) {
                throw new App42Exception(400, 1400, "The request parameters are invalid");
            }
        }
    }

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** The cloud's time stamp form, UTC: 2016-05-04T13:45:10.123Z */
    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** Copies a local file into the app's storage (files/app42/kind/id/name) and returns its file URI. */
    public static String copy(String path, String kind, String name) throws Exception {
        File source = new File(path);
        if (!source.isFile()) {
            throw new App42Exception(400, 1400, "The request parameters are invalid: no file " + path);
        }
        File target = new File(context.getFilesDir(), "app42/" + kind + "/" + newId() + "/" + name);
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return Uri.fromFile(target).toString();
    }
}
