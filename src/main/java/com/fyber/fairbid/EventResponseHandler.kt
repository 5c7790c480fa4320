/*
 * Handles the reply to one event send. It reads the body as text, treats every reply it is asked
 * about as successful, and logs errors with the event's code.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import java.io.InputStream

/**
 * The response handler for the send of one event. Its callbacks (the retry task of the send)
 * learn whether the server took the event.
 */
class EventResponseHandler(val code: Int) : BaseResponseHandler<String?>() {

    override fun process(statusCode: Int, inputStream: InputStream?): String? =
        inputStream?.let { AdapterInitializer.convertToString(it) }

    /**
     * Any reply that reaches onSuccess (a 2xx status) means the event was taken.
     */
    override fun isSuccessful(code: Int, body: String?): Boolean = true

    /**
     * code is the event's own code, not the HTTP status passed in.
     */
    override fun handleError(code: Int, body: String?, message: String?) {
        Logger.debug("[EventResponseHandler] Error (status code: $code) while sending event ${this.code}: $message\n$body")
    }
}
