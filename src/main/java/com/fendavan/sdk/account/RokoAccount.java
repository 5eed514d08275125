/*
 * Manages the user's server session: setUser, login, register, logout and custom property updates
 * each send a request through RokoHttp and report to an optional callback. Login data is kept in
 * memory in mLoginData and as JSON in private preferences; saveLoginData writes both and copies
 * the session key and expiry into the SDK settings, where anonymous() checks the key. After a
 * successful setUser or login, bindApplicationSession links the app's session id to the new user
 * session, and the logger refreshes event actions. Methods that call RokoMobi.getInstance() need
 * RokoMobi.start to have run first.
 */
package com.fendavan.sdk.account;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.model.LoginData;
import com.fendavan.sdk.account.model.User;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RokoAccount {

    static final String KEY_LOGIN_DATA = "loginData";
    static final String SP_NAME = "_ROKO_ACCOUNT";

    private static final String TAG = "RokoAccount";

    public static void setUser(String userName) {
        // A null name is treated as a request to end the session, so the call turns into a logout
        // with no callback.
        if (userName == null) {
            logout(RokoMobi.getInstance().getApplicationContext(), null);
        } else {
            setUser(RokoMobi.getInstance().getApplicationContext(), userName, null, null, null);
        }
    }

    public static void setUser(final Context ctx,
                               String userName,
                               String referralCode,
                               String shareChannel,
                               final ResponseCallback callback) {

        if (userName==null){
            Log.e(TAG, "userName cannot be null");
            return;
        }
        // A user can only be set while anonymous; with an active session key the call returns
        // without a request, so logout has to finish first.
        if (!anonymous()) {
            Log.w(TAG,"you need to make the logout()");
            return;
        }

        String url = RokoMobi.getSettings().apiUrl + "/usersession/setUserCmd?resolve=referralProgram";
        JSONObject params = new JSONObject();

        // Remembers the current user before the request so bindApplicationSession can compare it
        // with the new user; for example "alice" before and "bob" after makes it start a new
        // session id.
        lastName = getLastUserName();
        try {
            params.put("UserName", userName);
            if (referralCode != null) {
                params.put("ReferralCode", referralCode);
            }
            if (shareChannel != null) {
                params.put("RokoShareChannel", shareChannel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RokoHttp.POST(url, new HashMap<String, String>(), params.toString(),new ResponseCallback() {
            @Override
            public void success(Response response) {

                // Gson returns null for an empty body, which is handled by the check below the
                // same way as a body reporting failure.
                LoginData result = new Gson().fromJson(response.body, LoginData.class);
                if (result == null || !result.isSuccess()) {
                    return;
                }
                saveLoginData(ctx, result);
                bindApplicationSession(ctx, null);
                User loginUser = getLoginUser(ctx);
                // loginUser is the same object held in result, so the referral program is only
                // added in memory; the preferences keep the JSON written by saveLoginData before
                // this step.
                if (loginUser != null && loginUser.referralCode != null) {
                    loginUser.referralProgram = result.data.referralProgram;
                }
                RokoLogger.updateEventActions();

                if (callback != null) {
                    callback.success(response);
                }
            }

            @Override
            public void failure(Response response) {
                Log.e(TAG, "setUser error: " + response.toString());

                if (callback != null) {
                    callback.failure(response);
                }
            }
        }, false);
    }

    public static void setUserCustomProperty(String custPropertyName, String custPropertyValue) {
        setUserCustomProperty(custPropertyName, custPropertyValue, null);
    }

    public static void setUserCustomProperty(String custPropertyName, String custPropertyValue, final ResponseCallback callback) {

        String url = RokoMobi.getSettings().apiUrl + "/usersession/user";

        User cUser = getLoginUser(RokoMobi.getInstance().getApplicationContext());

        // With no stored user, or a user whose data has no customProperties map, nothing is sent
        // and the callback is never called.
        if (cUser == null || cUser.customProperties == null) {
            Log.e(TAG, "Error!!! Set user custom properties for user in portal");
        }else {
            // A null value is stored and sent as an empty string.
            if (custPropertyValue==null) custPropertyValue = "";
            // This changes the cached user in mLoginData, so later reads in this process see the
            // new value, but the preferences are not rewritten.
            cUser.customProperties.put(custPropertyName, custPropertyValue);

            // The whole user object, with all its properties, is sent in the PUT body, not just
            // the changed one.
            String userJson = new Gson().toJson(cUser);
            Log.d(TAG, "setUserCustomProperty\n"+userJson);
            RokoHttp.PUT(url, new HashMap<String, String>(), userJson,new ResponseCallback() {
                @Override
                public void success(Response response) {
                    Log.i(TAG, "setUserCustomProperty success: " + response.body);
                    if (callback != null) {
                        callback.success(response);
                    }
                }

                @Override
                public void failure(Response response) {
                    Log.e(TAG, "setUserCustomProperty error, maybe user anonymous? or fail server connection? or something else...");

                    if (callback != null) {
                        callback.failure(response);
                    }
                }
            });

        }
    }

    public static void login(final Context ctx, String login, String password, final ResponseCallback callback) {
        String url = RokoMobi.getSettings().apiUrl + "/usersession";

        JSONObject params = new JSONObject();
        try {
            params.put("login", login);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        RokoHttp.POST(url, new HashMap<String, String>(), params.toString(),new ResponseCallback() {
            @Override
            public void success(Response response) {
                Log.i(TAG, "Login success: " + response.body);

                // The login event is logged for every HTTP success, before the body is checked for
                // a failed login.
                RokoLogger.addEvents(new Event("_ROKO.UserLogin"));

                LoginData loginData = new Gson().fromJson(response.body, LoginData.class);
                // A body reporting failure saves nothing, so the current session stays.
                if (loginData == null || !loginData.isSuccess()) {
                    if (callback != null) {
                        callback.failure(response);
                    }
                    return;
                }
                saveLoginData(ctx, loginData);

                bindApplicationSession(ctx, null);

                RokoLogger.updateEventActions();

                if (callback != null) {
                    callback.success(response);
                }
            }

            @Override
            public void failure(Response response) {
                if (callback != null) {
                    callback.failure(response);
                }
            }
        }, false);
    }

    public static void register(String username, String password, String email, String referralCode,
                                final ResponseCallback callback) {

        String url = RokoMobi.getSettings().apiUrl + "/users/actions/register";

        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("password", password);
            params.put("email", email);
            params.put("referralCode", referralCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RokoHttp.POST(url, new HashMap<String, String>(), params.toString(),new ResponseCallback() {
            @Override
            public void success(Response response) {
                // Registration saves no session and binds nothing; logging in is a separate step.
                RokoLogger.updateEventActions();

                if (callback != null) {
                    callback.success(response);
                }
            }

            @Override
            public void failure(Response response) {
                Log.i(TAG, "Register failure: " + response.code);

                if (callback != null) {
                    callback.failure(response);
                }
            }
        });
    }

    /**
     * Passing null clears the session key and expiry in settings and removes the stored data,
     * since putString with null acts as a remove.
     */
    public static void saveLoginData(Context ctx, LoginData loginData) {
        mLoginData = loginData;
        RokoMobi.getSettings().authSession = null;
        RokoMobi.getSettings().sessionExpirationDate = null;
        String loginDataAsString = null;
        if (loginData != null) {
            // A non-null loginData is expected to carry a non-null data part.
            RokoMobi.getSettings().authSession = loginData.data.sessionKey;
            RokoMobi.getSettings().sessionExpirationDate = loginData.data.sessionExpirationDate;
            loginDataAsString = new Gson().toJson(loginData);
        }
        // apply writes to disk in the background; the in-memory copy above is already current.
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LOGIN_DATA, loginDataAsString).apply();
    }

    /**
     * In-memory copy of the login data; when null, getLoginUser reads it again from preferences.
     */
    static LoginData mLoginData;

    /**
     * Reads memory first, then preferences; the fallback keeps what it read in mLoginData, so
     * changes to the user last. Returns null with no stored data.
     */
    public static User getLoginUser(Context ctx) {
        User user = null;
        if (mLoginData != null) {
            user = mLoginData.data.user;

        } else {
            String loginDataAsString = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_LOGIN_DATA, null);
            if (loginDataAsString != null) {
                LoginData oldLoginData = new Gson().fromJson(loginDataAsString, LoginData.class);
                if (oldLoginData != null && oldLoginData.data != null) {
                    mLoginData = oldLoginData;
                    user = oldLoginData.data.user;
                }
            }
        }

        return user;
    }

    public static void bindApplicationSession(Context ctx, final ResponseCallback callback) {
        String url = RokoMobi.getSettings().apiUrl + "/usersession/actions/bindApplicationSession";

        JSONObject params = new JSONObject();
        // A new session id is created only when a user was recorded earlier and the current user
        // differs; login does not update lastName, so there the value left by the last setUser is
        // compared, and null skips the reset.
        if (lastName != null && !lastName.equals(getLastUserName())) {
            RokoMobi.getSettings().setSessionId();
        }
        try {
            params.put("applicationSessionUUID", RokoMobi.getSettings().getSessionId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RokoHttp.POST(url, new HashMap<String, String>(), params.toString(),new ResponseCallback() {
            @Override
            public void success(Response response) {
                if (callback != null) callback.success(response);
            }

            @Override
            public void failure(Response response) {
                if (callback != null) callback.failure(response);
            }
        });
    }

    /**
     * Name of the user seen when setUser last started, written only by setUser.
     */
    private static String lastName;

    public static void logout(final Context ctx, final ResponseCallback callback) {
        String url = RokoMobi.getSettings().apiUrl + "/usersession";
        RokoHttp.DELETE(url, new HashMap<String, String>(), new ResponseCallback() {
            @Override
            public void success(Response response) {
                 // A success with no body changes nothing and does not call the callback.
                 if (response == null || response.body == null) return;

                clearLoginData(ctx);

                RokoLogger.addEvents(new Event("_ROKO.Inactive User"));
                RokoLogger.updateEventActions();

                if (callback != null) {
                    callback.success(response);
                }
            }

            @Override
            public void failure(Response response) {
                // a 4xx response still counts as a completed logout
                if (response.code / 100 == 4) {
                    clearLoginData(ctx);

                    RokoLogger.addEvents(new Event("_ROKO.Inactive User"));
                    RokoLogger.updateEventActions();

                    if (callback != null) {
                        callback.success(response);
                    }
                } else {
                    // Errors other than 4xx, such as 5xx, keep the local session and are passed on
                    // as a failure.
                    if (callback != null) {
                        callback.failure(response);
                    }
                }
            }
        });
    }


    public static Boolean anonymous() {
        // Only the session key copied into settings by saveLoginData decides this, not the stored
        // user.
        return RokoMobi.getSettings() == null || RokoMobi.getSettings().authSession == null;
    }

    public static String getLastUserName() {
        User user = getLoginUser(RokoMobi.getInstance().getApplicationContext());
        return user == null ? null : user.username;
    }

    /**
     * The stored login data keeps the previous user (getLoginUser still finds it) but loses its
     * session key, so a restart restores no session.
     */
    static void clearLoginData(Context ctx) {
        // Loads mLoginData from preferences if it is not in memory, so the stored session key can
        // be cleared too.
        getLoginUser(ctx);
        if (mLoginData != null) mLoginData.data.sessionKey = null;
        saveLoginData(ctx, mLoginData);
        // Dropping the cache makes the next getLoginUser read the stored data again, now without a
        // session key.
        mLoginData = null;
    }

    /**
     * Restores the saved session at start while it is valid (see LoginData.isSessionValid).
     */
    public static void restoreSession(Context ctx) {
        // A non-null user means mLoginData is loaded; saving it again copies the key and expiry
        // into the newly built Settings.
        if (getLoginUser(ctx) != null && mLoginData.isSessionValid()) saveLoginData(ctx, mLoginData);
    }
}
