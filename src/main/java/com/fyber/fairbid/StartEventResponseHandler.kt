/*
 * Handles the server reply to the start event. process parses the body as JSON. isSuccessful
 * accepts the reply only when it holds an init_timestamp other than -1; it then stores that
 * timestamp in the session data and sends the next queued event. A missing timestamp and any error
 * both report a start failure to AnalyticsManager. handleError also logs the status, the message
 * and the server JSON.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

internal class StartEventResponseHandler(
    private val sessionData: SessionInfo,
    private val queuingEventSender: QueuingEventSender,
) : BaseResponseHandler<Any?>() {


    public override fun isSuccessful(statusCode: Int, response: Any?): Boolean {
        val json = response as JSONObject?
        val isInitTimestampValid = (json?.optLong("init_timestamp", -1L) ?: -1L != -1L)
        if (!isInitTimestampValid) {
            Logger.debug(
                "[StartEventResponseHandler] - The start event didn't get a valid timestamp from the server -> \n${json?.toString(2)}"
            )
            // Reported with Int.MIN_VALUE in place of a status code.
            AnalyticsManager.getInstance()
                .reportSdkStartFailure(Int.MIN_VALUE, "Missing \"init_timestamp\" key on the response")
            return false
        }

        Logger.debug(
            "[StartEventResponseHandler] - The start event got a valid timestamp from the server -> ${
                json?.optLong(
                    "init_timestamp"
                )
            }"
        )
        // The !! holds here, because a null json yields -1 above and returns early.
        sessionData.initTimestamp = json!!.optLong("init_timestamp")
        // The queue's next event is sent only after the timestamp has been stored.
        queuingEventSender.sendNextEvent()
        return true
    }

    public override fun process(statusCode: Int, stream: InputStream): Any {
        var str: String = AdapterInitializer.convertToString(stream)
        // An empty body becomes an empty object, so JSONObject does not throw and isSuccessful
        // takes the missing-timestamp path.
        if (str.isEmpty()) {
            str = "{}"
        }
        // A body that is not JSON makes JSONObject throw JSONException.
        return JSONObject(str)
    }

    public override fun handleError(statusCode: Int, response: Any?, message: String?) {
        val json = response as JSONObject?
        AnalyticsManager.getInstance()
            .reportSdkStartFailure(statusCode, message)
        var error =
            "[StartEventResponseHandler] Error (status code: $statusCode) while sending event 2000:\nError message: $message"
        try {
            // toString(2) can throw JSONException; it is caught so the error is still logged
            // without the server feedback.
            error += "\nError feedback from server:\n${json?.toString(2)}"
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Logger.error(error)
    }
}
