/*
 * An HTTP error runs handleError and then fails every callback. A delivered response is judged by
 * isSuccessful, so a response that subclasses reject fails the callbacks without handleError being
 * called.
 */
package com.fyber.fairbid

import com.fyber.fairbid.http.responses.ResponseHandler

/**
 * Notifies the registered callbacks of the outcome of every response.
 */
abstract class BaseResponseHandler<T> : ResponseHandler<T> {

    /**
     * A HashSet, so adding the same callback twice notifies it once; the set is unsynchronized and
     * its notification order is unspecified.
     */
    val callbacks = HashSet<Callback>()

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    override fun onError(code: Int, headers: Map<String, List<String>>?, body: T, message: String?) {
        handleError(code, body, message)

        callbacks.forEach { callback ->
            callback.onFailure()
        }
    }

    override fun onSuccess(code: Int, headers: Map<String, List<String>>?, body: T) {
        if (isSuccessful(code, body)) {
            callbacks.forEach { callback ->
                callback.onSuccess()
            }
        } else {
            callbacks.forEach { callback ->
                callback.onFailure()
            }
        }
    }

    abstract fun handleError(code: Int, body: T, message: String?)

    abstract fun isSuccessful(code: Int, body: T): Boolean

    interface Callback {
        fun onFailure()
        fun onSuccess()
    }
}
