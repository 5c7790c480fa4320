/*
 * Translates AdMob show error codes into the SDK's DisplayResult errors and offers a device-name
 * check.
 */
package com.fyber.fairbid

import android.os.Build
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.google.android.gms.ads.AdError

object AdMobErrors {

    // Maps the AdMob full-screen show error codes to display errors
    fun toDisplayError(adError: AdError?): DisplayResult.Error {
        // A null error has a null code and, like any code outside 0 to 4, falls to INTERNAL_ERROR
        // with the message Unknown; for example, code 3 yields APP_NOT_FOREGROUND and code 4
        // yields AD_EXPIRED.
        return when (adError?.code) {
            0 ->
                DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR,
                    "Something happened internally", null
                )
            1 ->
                DisplayResult.Error(DisplayResult.ErrorType.AD_REUSED, "The rewarded ad has already been shown. RewardedAd objects are one-time use objects and can only be shown once. Instantiate and load a new RewardedAd to display a new ad", null)
            2 ->
                DisplayResult.Error(DisplayResult.ErrorType.NOT_READY, "The ad has not been successfully loaded",null)
            3 ->
                DisplayResult.Error(DisplayResult.ErrorType.APP_NOT_FOREGROUND, "The ad can not be shown when the app is not in foreground",null)
            4 ->
                DisplayResult.Error(DisplayResult.ErrorType.AD_EXPIRED, "There was an error on show",null)
            else ->
                DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "Unknown", null)
        }
    }

    /**
     * True only when Build.DEVICE begins with the exact lowercase prefix generic, since startsWith
     * is case-sensitive.
     */
    fun isGenericDevice(): Boolean = Build.DEVICE.startsWith("generic")
}
