/*
 * Listens to a MyTarget banner view. A load resolves the fetch future with the cached banner. A
 * no-ad result destroys the view and resolves the future with a failure, and clicks are forwarded
 * to the banner's click stream.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.my.target.ads.MyTargetView

internal class MyTargetCachedBannerListener(
    private val bannerAd: MyTargetCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : MyTargetView.MyTargetViewListener {

    override fun onClick(myTargetView: MyTargetView) {
        Logger.debug("MyTargetCachedBannerAd - onClick() triggered")
        bannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onLoad(myTargetView: MyTargetView) {
        Logger.debug("MyTargetCachedBannerAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(bannerAd))
    }

    override fun onNoAd(reason: String, myTargetView: MyTargetView) {
        Logger.debug("MyTargetCachedBannerAd - onError() triggered - $reason.")
        bannerAd.view.destroy()
        // Every no-ad reason is reported as NO_FILL, and the SDK's reason text is kept only as the
        // message.
        fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.NO_FILL, reason)))
    }

    override fun onShow(myTargetView: MyTargetView) {
        // Only logged; no impression event is sent to the display stream.
        Logger.debug("MyTargetCachedBannerAd - onImpression() triggered")
    }
}
