/*
 * Exercises the SDK's account flows against the backend run by AppRun.sdk, reading its recorded
 * state (appSessions, users) back to check each effect. Every step hands RokoAccount a Got adapted
 * to ResponseCallback and waits on its ok() or failure() before going on, so calls run strictly in
 * order. Sign-in state is shared through RokoAccount's static methods and RokoMobi's settings,
 * which is why later steps can check anonymous() or the session id without passing anything along.
 * The last test rewrites the stored login data in SharedPreferences to drive the restore path at
 * restart.
 */
package com.fendavan.sdk.account;

import static com.fendavan.sdk.SdkRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.SdkRun;
import com.fendavan.sdk.SdkRun.Got;
import com.fendavan.sdk.account.model.LoginData;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talrivel.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Account: start, set user, register, login, custom property, logout, account state and session binding. */
@RunWith(RobolectricTestRunner.class)
public class RokoAccountTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        // Restarts the SDK so each test begins from a fresh run; a restart still keeps what the
        // SDK persisted, as the third test relies on.
        SdkRun.restart();
    }

    @Test
    public void setUserTakesAReferralCodeAndBindsTheAppSession() {
        // Confirms the SDK talks to the local backend, so the state read back below reflects these
        // calls.
        assertEquals(AppRun.sdk.url(), RokoMobi.getSettings().apiUrl);
        Got got = new Got();
        RokoAccount.setUser(ctx, "b-ann", "BOB42", "sms", got.as(ResponseCallback.class));
        got.ok();
        assertFalse(RokoAccount.anonymous());
        assertEquals("b-ann", RokoAccount.getLoginUser(ctx).username);
        // The third argument is the allowed delta, so the referral program's discount must be
        // exactly 10.
        assertEquals(10, RokoAccount.getLoginUser(ctx).referralProgram.discount.value, 0);
        String sid = RokoMobi.getSettings().getSessionId();
        // Binding the app session runs asynchronously after setUser, so the test polls appSessions
        // until the entry with this session UUID carries a userId.
        await("the app session is never bound to the user", () -> {
            for (JsonObject s : AppRun.sdk.state("appSessions")) if (sid.equals(s.get("applicationSessionUUID").getAsString())) return s.has("userId");
            return false;
        });
        Got bound = new Got();
        // An explicit bind must still succeed when the session is already bound.
        RokoAccount.bindApplicationSession(ctx, bound.as(ResponseCallback.class));
        bound.ok();
        RokoAccount.setUser(ctx, "b-other", null, null, null); // refused while signed in
        // With a null callback nothing reports back, so the pause lets any request from the
        // refused call finish before the check.
        SdkRun.sleep(300);
        assertEquals("b-ann", RokoAccount.getLastUserName());
    }

    @Test
    public void registerLoginSetAPropertyAndLogOut() {
        Got reg = new Got(), bad = new Got(), login = new Got(), retry = new Got(), prop = new Got(), out = new Got();
        RokoAccount.register("b-reg", "pw-1", "b-reg@mail.example", null, reg.as(ResponseCallback.class));
        reg.ok();
        // A wrong password before any sign-in answers 401 and leaves the user anonymous.
        RokoAccount.login(ctx, "b-reg", "wrong", bad.as(ResponseCallback.class));
        assertEquals(401, bad.<Response>failure().code);
        assertTrue(RokoAccount.anonymous());
        RokoAccount.login(ctx, "b-reg", "pw-1", login.as(ResponseCallback.class));
        login.ok();
        assertFalse(RokoAccount.anonymous());
        // The same 401 after a successful login must leave that login in place.
        RokoAccount.login(ctx, "b-reg", "wrong", retry.as(ResponseCallback.class));
        assertEquals(401, retry.<Response>failure().code);
        assertFalse("a wrong password keeps the session", RokoAccount.anonymous());

        RokoAccount.setUserCustomProperty("city", "Porto", prop.as(ResponseCallback.class));
        prop.ok();
        JsonObject user = null;
        // Looks the user up in the backend's users list; user stays null if absent, making the
        // next line throw.
        for (JsonObject u : AppRun.sdk.state("users")) if ("b-reg".equals(u.get("username").getAsString())) user = u;
        assertEquals("Porto", user.getAsJsonObject("customProperties").get("city").getAsString());

        RokoAccount.logout(ctx, out.as(ResponseCallback.class));
        out.ok();
        assertTrue(RokoAccount.anonymous());
        // After logout the stored login user is still readable even though anonymous() is true.
        assertEquals("b-reg", RokoAccount.getLoginUser(ctx).username);
        SdkRun.restart(); // a logged-out session stays out after a restart
        assertTrue(RokoAccount.anonymous());
    }

    @Test
    public void sessionLastsARestartUntilItExpires() {
        Got login = new Got(), prop = new Got(), stale = new Got();
        // Logs in a user seeded in the backend rather than one registered here.
        RokoAccount.login(ctx, "bob", "bob-pass", login.as(ResponseCallback.class));
        login.ok();
        SdkRun.restart();
        assertFalse("the session is lost at restart", RokoAccount.anonymous());
        // A call that needs the session succeeds after the restart, so the restored session is
        // also valid on the server.
        RokoAccount.setUserCustomProperty("seen", "yes", prop.as(ResponseCallback.class));
        prop.ok();

        // a session past its expiration date is not restored
        LoginData saved = new Gson().fromJson(ctx.getSharedPreferences(RokoAccount.SP_NAME, 0).getString(RokoAccount.KEY_LOGIN_DATA, null), LoginData.class);
        // A past expiration date means the restore at the next restart must reject this session.
        saved.data.sessionExpirationDate = "2020-01-01T00:00:00.000Z";
        // commit() writes synchronously, so the edit is stored before restart reads it.
        ctx.getSharedPreferences(RokoAccount.SP_NAME, 0).edit().putString(RokoAccount.KEY_LOGIN_DATA, new Gson().toJson(saved)).commit();
        SdkRun.restart();
        assertTrue(RokoAccount.anonymous());

        // a session the server no longer knows is dropped at its first 401
        RokoMobi.getSettings().authSession = "gone";
        RokoAccount.setUserCustomProperty("seen", "again", stale.as(ResponseCallback.class));
        assertEquals(401, stale.<Response>failure().code);
        assertTrue(RokoAccount.anonymous());
        // Dropping the session clears only the sign-in; the stored login user remains.
        assertNotNull(RokoAccount.getLoginUser(ctx));
    }
}
