/*
 * Sends analytics events to an endpoint read from a system property on every call, so the endpoint
 * can change at runtime. Each event goes as a JSON POST on the given executor, and the HTTP
 * outcome goes to the handler.
 */
package com.fyber.fairbid

import android.text.TextUtils
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.requests.JsonPostBodyProvider
import com.fyber.fairbid.internal.Logger
import org.json.JSONException
import java.util.concurrent.ExecutorService

/**
 * Posts an event as JSON to the events endpoint (system property `fairbid.events.endpoint`) and
 * hands the HTTP outcome to the given handler. Without an endpoint nothing is sent.
 */
class EventSender(private val executor: ExecutorService) {

    fun <T> send(event: AnalyticsEvent, responseHandler: BaseResponseHandler<T>) {
        val endpoint = System.getProperty(EVENTS_ENDPOINT_PROPERTY)
        // An unset or empty property stops the send before any JSON is built, and the handler is
        // never called.
        if (TextUtils.isEmpty(endpoint)) {
            Logger.debug("[EventSender] No events endpoint set - event ${event.eventType.id} is not sent")
            return
        }
        val body = try {
            event.toJson()
        } catch (e: JSONException) {
            Logger.error("[EventSender] The event ${event.eventType.id} could not be converted to json", e)
            return
        }
        HttpClient.createHttpConnectionBuilder<T>(endpoint!!)
            .withPostBodyProvider(JsonPostBodyProvider(body))
            .withResponseHandler(responseHandler)
            .build()
            .trigger(executor)
    }

    companion object {
        const val EVENTS_ENDPOINT_PROPERTY = "fairbid.events.endpoint"
    }
}
