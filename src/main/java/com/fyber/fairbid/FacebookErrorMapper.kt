/*
 * Turns a Facebook load error into the request failure that a failed fetch reports, as the
 * Facebook banner listener does on error.
 */
package com.fyber.fairbid

import com.facebook.ads.AdError
import com.fyber.fairbid.ads.RequestFailure

object FacebookErrorMapper {

    // Maps the Facebook load error codes to request failures; other codes become UNKNOWN
    fun map(adError: AdError): RequestFailure =
        when (adError.errorCode) {
            AdError.NO_FILL_ERROR_CODE -> RequestFailure.NO_FILL
            AdError.NETWORK_ERROR_CODE -> RequestFailure.NETWORK_ERROR
            else -> RequestFailure.UNKNOWN
        }
}
