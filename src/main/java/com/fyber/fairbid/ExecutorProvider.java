/*
 * Adapts a main-looper Handler to ExecutorService, so submit and invokeAll inherited from
 * AbstractExecutorService also post to the UI thread.
 */
package com.fyber.fairbid;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An executor that runs every task on the Android main (UI) thread. It lives as long as the
 * process, so it cannot be shut down.
 */
public final class ExecutorProvider extends AbstractExecutorService {

    private static final ExecutorProvider INSTANCE = new ExecutorProvider();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private ExecutorProvider() {
    }

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable command) {
        // Posting queues the task even when the caller is already on the UI thread, so the task
        // never runs inline.
        handler.post(command);
    }

    /**
     * The shutdown methods do nothing: the executor never reports being shut down, and
     * awaitTermination returns false without waiting.
     */
    @Override
    public void shutdown() {
    }

    @Override
    public List<Runnable> shutdownNow() {
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return false;
    }

    @Override
    public boolean isTerminated() {
        return false;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        return false;
    }
}
