package com.fyber.fairbid

import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.common.banner.BannerWrapper
import com.vungle.warren.VungleBanner

/**
 * A wrapper to make Vungle as the same way of us.
 * VungleBannerWrapper resposnible for wrapping vungle bannerview
 */
class VungleBannerWrapper(internal var vungleBanner: VungleBanner) : BannerWrapper{

    /**
     * WRAP_CONTENT, so the banner view sizes itself; width does the same.
     */
    override fun getAdHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun getAdWidth(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun isUsingFullWidth(): Boolean {
        return false
    }

    override fun getRealBannerView(): View {
        return vungleBanner
    }

    override fun canRefresh(): Boolean {
        return true
    }

    /**
     * The flag is ignored; the banner is always destroyed and true is returned.
     */
    override fun destroyBanner(flag: Boolean): Boolean {
        vungleBanner.destroyAd()

        return true
    }

    /**
     * Intentionally empty: size changes are never reported to the listener.
     */
    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
    }
}
