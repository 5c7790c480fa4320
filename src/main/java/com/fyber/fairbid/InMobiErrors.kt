/*
 * Maps the InMobi request status that a failed load reports into the fetch failure that a fetch
 * completes with.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.inmobi.ads.InMobiAdRequestStatus

/**
 * Error handling for the InMobi SDK.
 */
object InMobiErrors {
    object InMobiErrorMapper {
        /**
         * No fill maps to NO_FILL and an unreachable network to NETWORK_ERROR; any other status
         * is UNKNOWN. The InMobi message is kept.
         */
        fun toFetchFailure(status: InMobiAdRequestStatus): FetchFailure =
            FetchFailure(
                when (status.statusCode) {
                    // Example: a NO_FILL status becomes a failure with NO_FILL and the status's
                    // own message, not a fixed text.
                    InMobiAdRequestStatus.StatusCode.NO_FILL -> RequestFailure.NO_FILL
                    InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE -> RequestFailure.NETWORK_ERROR
                    else -> RequestFailure.UNKNOWN
                },
                status.message
            )
    }
}
