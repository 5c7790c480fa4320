/*
 * Wraps an InMobi banner and the frame around it for the mediation layer. The frame is the view
 * that is handed out and attached, and destroying empties it as well as ending the banner.
 */
package com.fyber.fairbid

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fyber.fairbid.common.banner.BannerWrapper
import com.inmobi.ads.InMobiBanner

/**
 * Shows an InMobi banner through the frame that holds it.
 */
class InMobiBannerDisplay(val banner: InMobiBanner, val frame: FrameLayout) : BannerWrapper {

    override fun destroyBanner(force: Boolean): Boolean {
        // The force flag is ignored; the banner is destroyed and the frame emptied.
        banner.destroy()
        frame.removeAllViews()
        return true
    }

    override fun getRealBannerView(): View = frame

    override fun canRefresh(): Boolean = true

    override fun getAdHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun getAdWidth(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun isUsingFullWidth(): Boolean = false

    /**
     * The listener is not kept, so size changes are never reported, and the size stays wrap
     * content.
     */
    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
        // nop
    }
}
