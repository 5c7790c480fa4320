/*
 * Exposes a fixed map of custom parameters through CustomParamsSource.
 */
package com.fyber.fairbid

class CustomParams(private val customParams: Map<String, String>) : CustomParamsSource {
    override fun getCustomParams(): Map<String, String> = customParams
}
