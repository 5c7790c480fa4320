/*
 * Lists the reasons an adapter can report for not starting.
 */
package com.fyber.fairbid;

/**
 * Why an adapter could not start.
 */
public enum FailureReason {
    NOT_CONFIGURED,
    INVALID_CREDENTIALS,
    UNKNOWN
}
