// Stand-in for the Snap Audience Network AdKit: the receiver of its events (slotId may be null).
package com.snap.adkit.external

interface SnapAdEventListener {
    fun onEvent(event: SnapAdKitEvent, slotId: String?)
}
