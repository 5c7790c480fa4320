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
import kotlin.math.max

internal class AdMobCachedBannerAd(
    networkInstanceId: String,
    val activity: Activity,
    val internalBannerOptions: InternalBannerOptions?,
    val uiExecutor: ExecutorService,
    val adDisplay: AdDisplay,
) : AbstractCachedAd<AdMobCachedBannerAd>() {

    /**
     * Built on first access, so the size uses the screen metrics and orientation at that moment
     * rather than at construction.
     */
    val adView: AdView by lazy {
        AdView(activity).apply {
            val density = Utils.getScreenDensity(activity)
            val deviceWidth = Utils.getScreenWidth(activity)
            // Width in dp is the larger of the container width and the screen width, in pixels,
            // divided by density. Example: container 720, screen 1080, density 3 gives 360.
            adSize = internalBannerOptions?.container?.let { externalBanner ->
                val actualBannerWidth =
                    (max(externalBanner.width.toFloat(), deviceWidth) / density).toInt()

                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    activity, actualBannerWidth
                )
            } ?: AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                activity, (deviceWidth / density).toInt()
            )

            adUnitId = networkInstanceId
            setBackgroundColor(Color.TRANSPARENT)
            // layoutDirection exists only from API 17, hence the version check.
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
        // The lazy value is not rebuilt, so any later use of adView gets this destroyed instance.
        adView.destroy()
    }

    /**
     * Always reports available; nothing here tracks load state.
     */
    override fun isAvailable(): Boolean = true

    override fun show(mediationRequest: MediationRequest): AdDisplay {
        Logger.debug("AdMobCachedBannerAd - onShow() called")
        adDisplay.displayEventStream.sendEvent(DisplayResult(AdMobBannerWrapper(adView)))
        return adDisplay
    }
}
