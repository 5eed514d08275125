/*
 * Stand-in for the prefcompat library's Pref: static access to the app's default SharedPreferences once
 * init(Context) has run, and from(name) for a named preferences file. Getters without a default give ""
 * for strings and -1 for ints; putting a null string or object removes the key; objects are kept as
 * Gson JSON.
 */
package com.tramsun.libs.prefcompat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

public final class Pref {

    private static Context context;
    private static Store defaults;

    private Pref() {
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
        defaults = new Store(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static Store from(String name) {
        return new Store(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public static String getString(String key) {
        return defaults.getString(key);
    }

    public static String getString(String key, String defaultValue) {
        return defaults.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        defaults.putString(key, value);
    }

    public static int getInt(String key) {
        return defaults.getInt(key, -1);
    }

    public static int getInt(String key, int defaultValue) {
        return defaults.getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        defaults.prefs.edit().putInt(key, value).apply();
    }

    public static void putObject(String key, Object value) {
        defaults.putString(key, value == null ? null : new Gson().toJson(value));
    }

    /** One preferences file. */
    public static final class Store {

        final SharedPreferences prefs;

        Store(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public String getString(String key) {
            return getString(key, "");
        }

        String getString(String key, String defaultValue) {
            return prefs.getString(key, defaultValue);
        }

        public void putString(String key, String value) {
            prefs.edit().putString(key, value).apply();
        }

        int getInt(String key, int defaultValue) {
            return prefs.getInt(key, defaultValue);
        }
    }
}
