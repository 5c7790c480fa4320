/*
 * Presents a Facebook AdView to the mediation layer as a banner: the view itself is what gets
 * attached, it sizes itself, it may be refreshed, and it reports no size changes.
 */
package com.fyber.fairbid

import android.view.View
import android.view.ViewGroup
import com.facebook.ads.AdView
import com.fyber.fairbid.common.banner.BannerWrapper

class FacebookBannerWrapper constructor(val adView: AdView) : BannerWrapper {

    override fun destroyBanner(force: Boolean): Boolean {
        // The force flag is ignored; destroying always reports success.
        adView.destroy()
        return true
    }

    override fun getRealBannerView(): View = adView

    override fun canRefresh(): Boolean = true

    /**
     * Both dimensions wrap content, so the AdView decides its own size.
     */
    override fun getAdHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun getAdWidth(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun isUsingFullWidth(): Boolean = false

    /**
     * The listener is dropped, so size changes of the AdView are never reported.
     */
    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
        // nop
    }
}
