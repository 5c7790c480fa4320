/*
 * Fails the shared future with a TimeoutException when run, so anything waiting on it sees a
 * timeout; scheduling is left to callers.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.concurrent.TimeoutException;

public final class TimeoutRunnable implements Runnable {

    public final SettableFuture future;

    public TimeoutRunnable(SettableFuture future) {
        this.future = future;
    }

    @Override
    public void run() {
        future.setException(new TimeoutException("Timeout exception"));
    }
}
