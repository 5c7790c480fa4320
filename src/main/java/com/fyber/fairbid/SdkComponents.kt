/*
 * Holds process-wide SDK components: each lazy value is built once, on first access, while the
 * create functions return a new object on every call.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ForegroundRunnable.ForegroundRunnableFactory
import com.fyber.fairbid.common.concurrency.ExecutorPool
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Utils
import java.util.concurrent.ScheduledThreadPoolExecutor

internal object SdkComponents {
    fun createUtils(): Utils{
        return Utils()
    }

    fun createSupportedSdkConfig(): SdkConfig{
        return SdkConfig(Constants.MINIMUM_SUPPORTED_SDK_VERSION)
    }

    val contextReference: ContextReference by lazy {
        ContextReference()
    }

    val executorPool: ScheduledThreadPoolExecutor by lazy {
        ExecutorPool.getInstance()
    }

    /**
     * First access also initializes contextReference and executorPool, and the factory reuses
     * those same instances exposed here.
     */
    val scheduledExecutor: ForegroundRunnableFactory by lazy {
        ForegroundRunnableFactory(
            contextReference,
            executorPool
        )
    }
}
