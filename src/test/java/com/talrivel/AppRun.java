package com.talrivel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fendavan.stub.SdkBackend;
import com.talrivel.activities.DashBoard;
import com.talrivel.activities.SignInActivity;
import com.talrivel.stub.SouvenirApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app as a user does in the tests: the stand-in servers, registering and signing in, the dashboard. */
public final class AppRun {
    public static SdkBackend sdk;
    public static SouvenirApi souvenirs;

    private AppRun() {
    }

    /** Starts the stand-in servers once, points the settings at them and grants the permissions DashBoard asks for. */
    public static void servers() {
        if (sdk == null) {
            sdk = SdkBackend.start();
            souvenirs = SouvenirApi.start();
        }
        Start.pointAt(sdk, souvenirs);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    /** Registers USER (password USER-pw) from SignInActivity and returns the dashboard it opens. */
    public static DashBoard register(String user, String name) {
        servers();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.edtSignInUserName, user);
        type(signIn, R.id.edtSignInPassword, user + "-pw");
        type(signIn, R.id.edtSignInEmail, user + "@mail.example");
        type(signIn, R.id.edtSignInName, name);
        signIn.findViewById(R.id.btnRegister).performClick();
        return dashBoard(signIn);
    }

    /** Signs USER in from SignInActivity and returns the dashboard it opens. */
    public static DashBoard signIn(String user) {
        servers();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.edtSignInUserName, user);
        type(signIn, R.id.edtSignInPassword, user + "-pw");
        signIn.findViewById(R.id.btnSignIn).performClick();
        return dashBoard(signIn);
    }

    /** The dashboard FROM started, built and shown. */
    public static DashBoard dashBoard(Activity from) {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(DashBoard.class.getName(), next.getComponent().getClassName());
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class, next).setup().get();
        idle();
        return dashBoard;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until DONE holds (worker threads answer meanwhile); fails after about 10 s. */
    public static void until(String what, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("never happened: " + what);
    }

    /** Runs the main looper 50 ms on (clock too) every 50 ms until CHECK gives a non-null, non-false value (10 s). */
    public static <T> T await(java.util.concurrent.Callable<T> check) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            T v = check.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The SDK starts once per JVM, maybe against another test's backend: start it and point it at the stand-in. */
    public static void sdkAtStandIn() {
        servers();
        com.fendavan.sdk.RokoMobi.start(RuntimeEnvironment.getApplication());
        com.fendavan.sdk.RokoMobi.getSettings().apiUrl = sdk.url();
        com.fendavan.sdk.RokoMobi.getSettings().apiToken = sdk.token();
    }

    /** Stores DOC in the trip/gift collection through the App42 client; returns its docId. */
    public static String insert(org.json.JSONObject doc) {
        return insert(com.talrivel.utils.Configuration.collectionName, doc);
    }

    /** Stores DOC in COLLECTION through the App42 client; returns its docId. */
    public static String insert(String collection, org.json.JSONObject doc) {
        final String[] id = {null};
        com.shephertz.app42.paas.sdk.android.App42API.buildStorageService().insertJSONDocument(
                com.talrivel.utils.Configuration.dbName, collection, doc, new com.shephertz.app42.paas.sdk.android.App42CallBack() {
                    public void onSuccess(Object o) {
                        id[0] = ((com.shephertz.app42.paas.sdk.android.storage.Storage) o).getJsonDocList().get(0).getDocId();
                    }

                    public void onException(Exception e) {
                        throw new AssertionError(e);
                    }
                });
        return id[0];
    }
}
