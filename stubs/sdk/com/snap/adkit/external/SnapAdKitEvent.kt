// Stand-in for the Snap Audience Network AdKit: the events it reports to a SnapAdEventListener.
package com.snap.adkit.external

sealed class SnapAdKitEvent

object SnapAdInitSucceeded : SnapAdKitEvent()

class SnapAdInitFailed(val throwable: Throwable) : SnapAdKitEvent()

object SnapAdLoadSucceeded : SnapAdKitEvent()

class SnapAdLoadFailed : SnapAdKitEvent()

object SnapAdClicked : SnapAdKitEvent()

object SnapAdImpressionHappened : SnapAdKitEvent()

object SnapBannerAdImpressionRecorded : SnapAdKitEvent()

object SnapAdDismissed : SnapAdKitEvent()

object SnapAdRewardEarned : SnapAdKitEvent()
