/*
 * Wraps an Ogury banner view as a BannerWrapper so that the mediation layer can show, refresh and
 * destroy it.
 */
package com.fyber.fairbid

import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.common.banner.BannerWrapper
import com.ogury.ed.OguryBannerAdView

class OguryBannerDisplayable(val bannerView: OguryBannerAdView) : BannerWrapper {

    override fun destroyBanner(force: Boolean): Boolean {
        // The force flag is ignored; destroying always reports success.
        bannerView.destroy()
        return true
    }

    override fun getRealBannerView(): View = bannerView

    override fun canRefresh(): Boolean = true

    /**
     * WRAP_CONTENT on both sides lets the banner view size itself instead of taking a fixed size,
     * and isUsingFullWidth never claims the full width.
     */
    override fun getAdHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun getAdWidth(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun isUsingFullWidth(): Boolean = false

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
        // nop
    }
}
