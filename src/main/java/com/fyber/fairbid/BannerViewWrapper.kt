/*
 * Adapts a Snap BannerView to BannerWrapper. Destroying always destroys the view and reports
 * success, refresh is always allowed, and both dimensions are wrap-content without full-width use.
 */
package com.fyber.fairbid

import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.common.banner.BannerWrapper
import com.snap.adkit.external.BannerView

class BannerViewWrapper(val banner: BannerView) : BannerWrapper {
    override fun destroyBanner(force: Boolean): Boolean {
        banner.destroy()
        return true
    }

    /**
     * Listeners are dropped, so no size-change events are ever delivered.
     */
    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    override fun getRealBannerView(): View {
        return banner
    }


    override fun canRefresh(): Boolean {
        return true
    }

    override fun getAdHeight() = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun getAdWidth() = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun isUsingFullWidth() = false
}
