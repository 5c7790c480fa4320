/*
 * Wraps an AdMob banner as a cached ad. The AdView is built on first access and sized as an
 * anchored adaptive banner for the current orientation. When show is called, it is handed to the
 * display stream inside an AdMobBannerWrapper. The lifecycle hooks only log, except onShowError,
 * which also destroys the view. isAvailable always returns true, so show never sends a not-ready
 * result.
 */
package com.fyber.fairbid

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.request.MediationRequest
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.util.concurrent.ExecutorService

internal class AdMobCachedBannerAd(
    networkInstanceId: String,
    val activity: Activity,
    val internalBannerOptions: InternalBannerOptions?,
    val uiExecutor: ExecutorService,
    val adDisplay: AdDisplay,
) : AbstractCachedAd<AdMobCachedBannerAd>() {

    /**
     * Built once, on the first read. Later reads return the same view, so repeated calls to show
     * pass along the same AdView.
     */
    val adView: AdView by lazy {
        AdView(activity).apply {
            val density = Utils.getScreenDensity(activity)
            val deviceWidth = Utils.getScreenWidth(activity)
            // Width in dp is the container width (the screen width while the container is not laid
            // out yet), in pixels, divided by density. Example: container 720, density 3 gives 240.
            adSize = internalBannerOptions?.container?.let { externalBanner ->
                val actualBannerWidth =
                    ((if (externalBanner.width > 0) externalBanner.width.toFloat() else deviceWidth) / density).toInt()

                // If the container width is 0 or less, the screen width is used instead. If there
                // are no options or no container, the elvis branch also falls back to the screen
                // width.
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    activity, actualBannerWidth
                )
            } ?: AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                activity, (deviceWidth / density).toInt()
            )

            // The network instance id given to the constructor becomes the ad unit id.
            adUnitId = networkInstanceId
            setBackgroundColor(Color.TRANSPARENT)
            // The layoutDirection setter exists only from API 17, so older devices skip this step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutDirection = View.LAYOUT_DIRECTION_INHERIT
            }
        }
    }

    override fun onLoad(ad: AdMobCachedBannerAd) {
        Logger.debug("AdMobCachedBannerAd - onLoad() triggered")
    }

    override fun onImpression() {
        Logger.debug("AdMobCachedBannerAd - onImpression() triggered")
    }

    override fun onClose() {
        Logger.debug("AdMobCachedBannerAd - onClose() triggered")
    }

    override fun onFetchError(error: AdError) {
        Logger.debug("AdMobCachedBannerAd - onFetchError() triggered - ${error.code} - ${error.message}.")
    }

    override fun onShowError(error: AdError) {
        Logger.debug("AdMobCachedBannerAd - onShowError() triggered - ${error.code} - ${error.message}.")
        adView.destroy()
    }

    /**
     * Always true, so show does not check readiness.
     */
    override fun isAvailable(): Boolean = true

    override fun show(mediationRequest: MediationRequest): AdDisplay {
        Logger.debug("AdMobCachedBannerAd - onShow() called")
        // The AdDisplay from the constructor is both the stream used here and the return value, so
        // callers watch events on the same object.
        adDisplay.displayEventStream.sendEvent(DisplayResult(AdMobBannerWrapper(adView)))
        return adDisplay
    }
}
