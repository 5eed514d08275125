package com.fendavan.sdk;

import static org.junit.Assert.assertTrue;

import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.rokomobi.AppLifecycle;
import com.google.gson.JsonObject;
import com.talrivel.AppRun;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the SDK in tests: a fresh start on the test's application, waiting for callbacks and for the backend. */
public final class SdkRun {
    private SdkRun() {
    }

    /**
     * Starts the SDK on this test's application as a new app process would (its statics outlive tests; RokoMobi
     * sets up only once), pointed at the SDK backend stand-in.
     */
    public static void restart() {
        AppRun.servers();
        RokoLogger.TRACKING_INTERVAL = 200;
        synchronized (get(RokoLogger.class, "mMutex")) { // the event sender waits while there is no instance
            sleep(300); // and a batch in flight is answered first
            set(RokoMobi.class, "instance", null);
            set(RokoAccount.class, "mLoginData", null);
            set(AppLifecycle.class, "initialized", false);
            set(AppLifecycle.class, "startedActivities", 0);
            ((List<?>) get(AppLifecycle.class, "listeners")).clear();
            RokoMobi.start(RuntimeEnvironment.getApplication());
        }
    }

    /** Waits, running the main looper, until COND holds. */
    public static void await(String what, BooleanSupplier cond) {
        AppRun.until(what, cond);
    }

    /** The analytics events named NAME the backend has received. */
    public static List<JsonObject> events(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : AppRun.sdk.events()) if (name.equals(e.get("name").getAsString())) out.add(e);
        return out;
    }

    /** Waits for the event named NAME (the last one) to reach the backend. */
    public static JsonObject event(String name) {
        await(name + " never reached the backend", () -> !events(name).isEmpty());
        List<JsonObject> all = events(name);
        return all.get(all.size() - 1).getAsJsonObject("properties");
    }

    /** Waits for an event named NAME whose property KEY is VALUE to reach the backend. */
    public static void event(String name, String key, String value) {
        await(name + " with " + key + "=" + value + " never reached the backend", () -> events(name).stream().anyMatch(e ->
                e.has("properties") && e.getAsJsonObject("properties").has(key) && value.equals(e.getAsJsonObject("properties").get(key).getAsString())));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** One answer of an SDK callback: any callback interface whose "success" method means success. */
    public static class Got {
        private final CountDownLatch latch = new CountDownLatch(1);
        private Object ok, failed;
        private boolean good;

        @SuppressWarnings("unchecked")
        public <T> T as(Class<T> callback) {
            return (T) Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[]{callback}, (p, m, args) -> {
                if (m.getDeclaringClass() == Object.class) {
                    return m.getName().equals("equals") ? (Object) (p == args[0]) : m.getName().equals("hashCode") ? (Object) 0 : "cb";
                }
                good = m.getName().equals("success");
                if (good) ok = args[0]; else failed = args[0];
                latch.countDown();
                return null;
            });
        }

        @SuppressWarnings("unchecked")
        public <T> T ok() {
            answered();
            assertTrue("failed: " + failed, good);
            return (T) ok;
        }

        @SuppressWarnings("unchecked")
        public <T> T failure() {
            answered();
            assertTrue("succeeded: " + ok, !good);
            return (T) failed;
        }

        private void answered() {
            try {
                assertTrue("no answer", latch.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Object get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
