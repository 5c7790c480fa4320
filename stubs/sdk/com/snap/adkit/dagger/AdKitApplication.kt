// Stand-in for the Snap Audience Network AdKit: its application-level entry point that hands out
// the kit (holds the stand-in's fill switch).
package com.snap.adkit.dagger

import android.content.Context
import com.snap.adkit.external.SnapAdKit

object AdKitApplication {

    /** Tests set this to false so that every Snap load answers with SnapAdLoadFailed. */
    @JvmField
    @Volatile
    var fill = true

    @Volatile
    private var snapAdKit: SnapAdKit? = null

    @JvmStatic
    fun init(context: Context) {
        if (snapAdKit == null) {
            snapAdKit = SnapAdKit()
        }
    }

    @JvmStatic
    fun getSnapAdKit(): SnapAdKit? = snapAdKit
}
