/*
 * Runs a task's background work on one of two shared executors and hands the result to the main
 * thread through a shared handler. Tasks from start go to a four-thread pool. Tasks from execute
 * go to a single thread, so all execute calls run in submission order across instances. cancel
 * sets a flag that is checked on the main thread just before onPostExecute, so a cancelled task's
 * work may still finish but its result is dropped.
 */
package com.lanlera.videocompress.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A small AsyncTask: doInBackground runs off the main thread, onPostExecute on it, unless the
 * task was cancelled. start runs tasks in parallel, execute one after another.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {
    /**
     * Shared by every instance: at most four start tasks run at once and the rest queue.
     */
    private static final ExecutorService PARALLEL = Executors.newFixedThreadPool(4);
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * volatile because cancel may be called from another thread than the one that reads the flag.
     */
    private volatile boolean cancelled;
    private Future<?> future;

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        // With no submission yet there is nothing to stop, so this reports true; a later run is
        // then silenced by the flag alone.
        return future == null || future.cancel(mayInterruptIfRunning);
    }

    @SafeVarargs
    public final BaseAsyncTask<Params, Progress, Result> start(Params... params) {
        return run(PARALLEL, params);
    }

    @SafeVarargs
    public final BaseAsyncTask<Params, Progress, Result> execute(Params... params) {
        return run(SERIAL, params);
    }

    private BaseAsyncTask<Params, Progress, Result> run(ExecutorService executor, Params[] params) {
        future = executor.submit(() -> {
            // If this throws, the exception stays in the future and nothing is posted, so
            // onPostExecute is not called.
            final Result result = doInBackground(params);
            MAIN.post(() -> {
                if (!cancelled) {
                    onPostExecute(result);
                }
            });
        });
        return this;
    }
}
