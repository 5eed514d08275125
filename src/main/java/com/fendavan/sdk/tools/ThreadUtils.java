package com.fendavan.sdk.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    private static final ExecutorService background = Executors.newCachedThreadPool();

    /**
     * Posts the task to the main thread's queue.
     */
    public static void runOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Runs the task on a worker thread (for blocking work such as downloads).
     */
    public static void runOnBackground(Runnable task) {
        background.execute(task);
    }
}
