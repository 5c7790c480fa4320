/*
 * Nine failure kinds; FetchResult and FetchFailure pair one of them with a message.
 */
package com.fyber.fairbid.ads;

/**
 * Why an ad request did not give an ad.
 */
public enum RequestFailure {
    NO_FILL,
    INTERNAL,
    UNKNOWN,
    CONFIGURATION_ERROR,
    NETWORK_ERROR,
    UNAVAILABLE,
    ADAPTER_NOT_STARTED,
    SKIPPED,
    TIMEOUT
}
