/*
 * A closed set of three values, with OTHER for any reason not listed.
 */
package com.fyber.fairbid.ads;

/**
 * Why a fetched ad was not shown, as reported by the app.
 */
public enum LossNotificationReason {
    LOST_TO_HIGHER_BID,
    AD_EXPIRED,
    OTHER
}
