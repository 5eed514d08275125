package com.talrivel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fendavan.stub.SdkBackend;
import com.talrivel.activities.SignInActivity;
import com.talrivel.stub.SouvenirApi;
import com.talrivel.utils.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): starts the stand-in servers on loopback, points the settings at them, launches the
 * launcher activity with the real MainApplication and writes target/screens/start.png. Asserts nothing; left out of
 * the normal test run (run with -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        SdkBackend sdk = SdkBackend.start();
        SouvenirApi souvenirs = SouvenirApi.start();
        pointAt(sdk, souvenirs);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        screenshot(activity.getWindow().getDecorView(), "start");
        System.out.println("SDK backend " + sdk.url() + ", souvenir API " + souvenirs.base()
                + "; screen: target/screens/start.png");
    }

    /** Points the app's settings at the stand-in servers (prefs _RokoMobi apiUrl/apiToken, the souvenir API base). */
    public static void pointAt(SdkBackend sdk, SouvenirApi souvenirs) {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("_RokoMobi", Context.MODE_PRIVATE).edit()
                .putString("apiUrl", sdk.url()).putString("apiToken", sdk.token()).commit();
        Configuration.souvinerApiBase = souvenirs.base();
    }

    /** Writes the view as target/screens/NAME.png. */
    public static void screenshot(View root, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
