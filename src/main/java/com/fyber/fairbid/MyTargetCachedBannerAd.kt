/*
 * Holds a MyTarget banner for one slot. It builds the banner view lazily on first use and, when
 * shown, hands that view to the display stream wrapped for the mediation layer. It always reports
 * itself available.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.request.MediationRequest
import com.my.target.ads.MyTargetView

internal class MyTargetCachedBannerAd(
    slotId: Int,
    val activity: Activity,
    val testDevices: Set<String> = setOf(),
    val adDisplay: AdDisplay = AdDisplay.newBuilder().build(),
) : CachedAd {

    /**
     * Built once, on the first read of view. slotId is captured only here, since it is not kept as
     * a property. The size is picked from the activity: tablets get 728x90 and other devices get
     * 320x50. The test device set is spread into varargs.
     */
    private val viewLazy = lazy {
        MyTargetView(activity).apply {
            setSlotId(slotId)
            adSize = if (Utils.isTablet(activity)) {
                MyTargetView.AdSize.ADSIZE_728x90
            } else MyTargetView.AdSize.ADSIZE_320x50

            isRefreshAd = false

            withTestDevices(*testDevices.toTypedArray())
        }
    }

    val view: MyTargetView by viewLazy

    override fun show(mediationRequest: MediationRequest): AdDisplay {
        Logger.debug("MyTargetCachedBannerAd - onShow() called")

        // Reading view here creates it if nothing has read it yet, so the displayed instance is
        // the one configured in the lazy block.
        val display = MyTargetBannerDisplay(view)
        adDisplay.displayEventStream.sendEvent(DisplayResult(display))
        return adDisplay
    }

    override fun isAvailable(): Boolean {
        return true
    }
}
