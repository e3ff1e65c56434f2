/*
 * Executor that runs every task on the main thread by posting it to a handler on the main looper.
 */
package com.pelronor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * 在主线程执行任务的 Executor
 */

public class MainThreadExecutor implements Executor {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        // Posting queues the task even when execute is called on the main thread, so it never runs
        // inline.
        mainHandler.post(command);
    }
}
