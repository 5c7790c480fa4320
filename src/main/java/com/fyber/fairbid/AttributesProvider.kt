/*
 * Gives the app id and store from the ads configuration, plus the OS release and device model,
 * read afresh on each call.
 */
package com.fyber.fairbid

import android.os.Build
import com.fyber.FairBid

/**
 * Attributes of the app and device that the SDK-start events carry in their extras.
 */
class AttributesProvider(private val adsConfig: FairBid.AdsConfig) {
    fun getAttributes(): Map<String, Any?> = mapOf(
        "app_id" to adsConfig.appId,
        "store" to adsConfig.store,
        "os_version" to Build.VERSION.RELEASE,
        "device_model" to Build.MODEL
    )
}
