package com.fyber.fairbid;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A future whose completion can be observed by listeners, each run on its own executor.
 */
public interface ObservableFuture<V> extends Future<V> {

    /**
     * Runs the listener on the executor once the future is done (right away if it already is).
     */
    void addListener(Runnable listener, Executor executor);

    /**
     * Hands the result, or the failure wrapped in an ExecutionException, to the listener once done.
     */
    void addListener(SettableFuture.Listener<V> listener, Executor executor);
}
