package com.fyber.fairbid

import android.view.View
import com.adcolony.sdk.AdColonyAdView
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.internal.Utils

/**
 * Implementation of [BannerWrapper] for the AdColony SDK.
 */
class AdColonyBannerWrapper(val adColonyBannerView: AdColonyAdView) : BannerWrapper {
    /**
     * Destroys the given [AdColonyAdView].
     *
     * @return true as a successful attempt to call destroy
     */
    override fun destroyBanner(force: Boolean): Boolean {
        // force is ignored. The view is always destroyed and true is returned.
        adColonyBannerView.destroy()
        return true
    }

    override fun canRefresh(): Boolean = true

    /**
     * The AdColony ad size is in dp and is converted to pixels here. The same applies to the width
     * below.
     */
    override fun getAdHeight(): Int = Utils.dpToPx(adColonyBannerView.getContext(), adColonyBannerView.getAdSize().height)

    override fun getAdWidth(): Int = Utils.dpToPx(adColonyBannerView.getContext(), adColonyBannerView.getAdSize().width)

    /**
     * The banner keeps its fixed ad width instead of stretching across the container.
     */
    override fun isUsingFullWidth(): Boolean = false

    override fun getRealBannerView(): View = adColonyBannerView

    /**
     * The listener is not stored, so this wrapper never delivers size-change callbacks.
     */
    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
    }
}
