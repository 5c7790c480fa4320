/*
 * Stateless object the Vungle load callbacks use to pick the RequestFailure for a VungleException,
 * while the callers carry the exception's message separately.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.vungle.warren.error.VungleException

object VungleErrorMapper {

    // Maps the Vungle load exception codes to request failures; other codes become UNKNOWN
    fun map(exception: VungleException): RequestFailure =
        when (exception.exceptionCode) {
            VungleException.NO_FILL -> RequestFailure.NO_FILL
            VungleException.NETWORK_ERROR -> RequestFailure.NETWORK_ERROR
            else -> RequestFailure.UNKNOWN
        }
}
