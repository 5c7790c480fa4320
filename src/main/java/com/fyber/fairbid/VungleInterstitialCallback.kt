/*
 * Forwards Vungle playback callbacks for an interstitial into that ad's AdDisplay. A view becomes
 * a display success, each click becomes a click event, onAdEnd(id) becomes a close, and an error
 * becomes a display failure. Start only logs. The reward, leave-application and three-argument end
 * callbacks do nothing.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.error.VungleException

internal class VungleInterstitialCallback(
    private val interstitialAd: VungleCachedInterstitialAd
) : PlayAdCallback {
    override fun onAdStart(id: String) {
        Logger.debug("VungleCachedInterstitialAd - onLoad() triggered")
    }

    /**
     * This overload is left empty, so it never sets the close listener; only the single-argument
     * overload does.
     */
    override fun onAdEnd(id: String, completed: Boolean, isCTAClicked: Boolean) {}

    override fun onAdEnd(id: String) {
        Logger.debug("VungleCachedInterstitialAd - onClose() triggered")
        interstitialAd.adDisplay.closeListener.set(true)
    }

    override fun onAdViewed(id: String) {
        Logger.debug("VungleCachedInterstitialAd - onImpression() triggered")
        // The impression, not the start, marks the display as a success.
        interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdClick(id: String) {
        Logger.debug("VungleCachedInterstitialAd - onClick() triggered")

        // Yes, we are sending multiple clicks if they come.
        interstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdRewarded(id: String) {}

    override fun onAdLeftApplication(id: String) {}

    /**
     * Playback errors go to the display stream, not to a fetch result.
     */
    override fun onError(id: String, exception: VungleException) {
        Logger.debug("VungleCachedInterstitialAd - onShowError() triggered " +
                "- id: $id - message: ${exception.localizedMessage}.")
        // The error type is always INTERNAL_ERROR and the request failure always NO_FILL, whatever
        // the exception holds.
        interstitialAd.adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR,
                    exception.localizedMessage as String,
                    // Every Vungle error code is reported as a no-fill
                    RequestFailure.NO_FILL
                )
            )
        )
    }
}
