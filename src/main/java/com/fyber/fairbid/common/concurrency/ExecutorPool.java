package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The one scheduled pool shared by all background work of the SDK.
 */
public final class ExecutorPool {

    private static final int POOL_SIZE = 4;

    private static final class Holder {
        static final ScheduledThreadPoolExecutor INSTANCE = new ScheduledThreadPoolExecutor(POOL_SIZE);
    }

    private ExecutorPool() {
    }

    public static ScheduledThreadPoolExecutor getInstance() {
        return Holder.INSTANCE;
    }
}
