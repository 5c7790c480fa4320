/*
 * Gives every caller the same ScheduledThreadPoolExecutor with sixteen core threads, created on
 * the first getInstance call.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The one scheduled pool shared by all background work of the SDK.
 */
public final class ExecutorPool {

    /**
     * An exchange auction blocks its thread until its HTTP call, queued on this pool too, answers;
     * the pool is large enough that several auctions at once leave threads for those calls.
     */
    private static final int POOL_SIZE = 16;

    /**
     * The JVM initializes Holder once, on its first access, so creating the pool needs no explicit
     * locking.
     */
    private static final class Holder {
        static final ScheduledThreadPoolExecutor INSTANCE = new ScheduledThreadPoolExecutor(POOL_SIZE);
    }

    private ExecutorPool() {
    }

    public static ScheduledThreadPoolExecutor getInstance() {
        return Holder.INSTANCE;
    }
}
