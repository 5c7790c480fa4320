// Stand-in for the Snap Audience Network AdKit: the kit that registers the app and loads and plays
// one full-screen ad at a time for the current slot.
package com.snap.adkit.external

import android.os.Handler
import android.os.Looper
import com.snap.adkit.dagger.AdKitApplication

class SnapAdKit internal constructor() {

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var listener: SnapAdEventListener? = null

    @Volatile
    private var slotId: String? = null

    /** Null while no ad is loaded, else whether the loaded ad is rewarded. */
    @Volatile
    private var loadedRewarded: Boolean? = null

    /**
     * Fixed text here, where AdKit reports its own SDK version.
     */
    val sdkVersion: String?
        get() = "stand-in"

    fun setupListener(listener: SnapAdEventListener) {
        this.listener = listener
    }

    fun init() {
    }

    /** Reports SnapAdInitSucceeded. */
    fun register(appId: String, token: String?) {
        post(SnapAdInitSucceeded, null)
    }

    fun updateSlotId(slotId: String) {
        this.slotId = slotId
    }

    fun loadInterstitial() = load(false)

    fun loadRewarded() = load(true)

    /** Reports impression, the reward for a rewarded ad, then dismissed. */
    fun playAd() {
        val slot = slotId
        val rewarded = loadedRewarded
        loadedRewarded = null
        if (rewarded != null) {
            post(SnapAdImpressionHappened, slot)
            if (rewarded) {
                post(SnapAdRewardEarned, slot)
            }
        }
        post(SnapAdDismissed, slot)
    }

    private fun load(rewarded: Boolean) {
        val slot = slotId
        if (AdKitApplication.fill) {
            loadedRewarded = rewarded
            post(SnapAdLoadSucceeded, slot)
        } else {
            post(SnapAdLoadFailed(), slot)
        }
    }

    private fun post(event: SnapAdKitEvent, slot: String?) {
        mainHandler.post { listener?.onEvent(event, slot) }
    }
}
