// Stand-in for the Snap Audience Network AdKit: a banner view, drawn as a plain coloured
// 320x50 dp view.
package com.snap.adkit.external

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import com.snap.adkit.dagger.AdKitApplication

class BannerView(context: Context?) : View(context) {

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var listener: SnapAdEventListener? = null

    private var slotId: String? = null

    init {
        val density = resources.displayMetrics.density
        minimumWidth = (320 * density).toInt()
        minimumHeight = (50 * density).toInt()
        setBackgroundColor(Color.rgb(0xff, 0xfc, 0x00))
    }

    /**
     * Ignores the size, so the view stays 320x50 dp, while the AdKit banner takes its size from
     * this call.
     */
    fun setAdSize(adSize: SnapAdSize) {
    }

    fun updateSlotId(slotId: String) {
        this.slotId = slotId
    }

    fun setupListener(listener: SnapAdEventListener) {
        this.listener = listener
    }

    fun loadAd() {
        val slot = slotId
        val event = if (AdKitApplication.fill) SnapAdLoadSucceeded else SnapAdLoadFailed()
        mainHandler.post { listener?.onEvent(event, slot) }
    }

    /** Drops the listener, so no event arrives after this. */
    fun destroy() {
        listener = null
    }
}
