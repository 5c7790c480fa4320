/*
 * Exception that carries a failure reason alongside its message.
 */
package com.fyber.fairbid

class FetchException @JvmOverloads constructor(
        val reason: FailureReason,
        override val message: String
) : Exception(message)
