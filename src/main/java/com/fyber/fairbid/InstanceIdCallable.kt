package com.fyber.fairbid

import android.content.Context
import com.my.target.common.MyTargetUtils
import java.util.concurrent.Callable

/**
 * Runs on the adapter's executor (see onInit), so collecting device info happens off the calling
 * thread.
 */
class InstanceIdCallable(private val adapter: MyTargetAdapter) : Callable<String> {

    override fun call(): String {
        // Reads the MyTarget instance id, or an empty string when it is unavailable.
        val appContext: Context? = adapter.contextReference.app
        return appContext?.let { MyTargetUtils.collectInfo(it) }
            ?.get("instance_id") as String? ?: ""
    }
}
