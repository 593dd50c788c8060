package com.Renrivo.android.utils.thread;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the app's background work: a thread pool for parallel jobs, one thread for jobs that keep their order. */
public final class TaskExecutor {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();

    private TaskExecutor() {
    }

    public static void executeAsynchronous(Runnable runnable) {
        POOL.execute(runnable);
    }

    public static void executeSynchronous(Runnable runnable) {
        SERIAL.execute(runnable);
    }

    public static void executeAsyncTask(AsyncTask<Integer, ?, ?> task, Integer... params) {
        task.executeOnExecutor(POOL, params);
    }
}
