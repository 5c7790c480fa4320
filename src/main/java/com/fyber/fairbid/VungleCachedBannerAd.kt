/*
 * Holds only the Vungle instance id and banner size. show hands the work to a VungleBannerShowTask
 * on the shared executor and returns at once, so display results reach adDisplay later from that
 * task.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.request.MediationRequest
import com.vungle.warren.AdConfig
import kotlin.jvm.JvmOverloads

internal class VungleCachedBannerAd @JvmOverloads constructor(
    val instanceId : String,
    val bannerSize : AdConfig.AdSize,
    val adDisplay : AdDisplay = AdDisplay.newBuilder().build()
) : CachedAd {
    override fun show(mediationRequest: MediationRequest): AdDisplay {
        Logger.debug("VungleCachedBannerAd - show() called")

        // Fetch the banner on the executor and report the result there
        val showTask = VungleBannerShowTask(adDisplay, this)
        ExecutorProvider.getInstance().submit(showTask, true)

        // This is returned before the task has run, and listeners on it get the outcome.
        return adDisplay
    }

    override fun isAvailable() = true
}
