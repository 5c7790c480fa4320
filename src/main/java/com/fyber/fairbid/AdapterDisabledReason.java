/*
 * Lists the three reasons an adapter can be marked disabled.
 */
package com.fyber.fairbid;

public enum AdapterDisabledReason {
    SDK_NOT_INTEGRATED,
    CLEAR_TEXT_PERMITTED_IS_FALSE,
    MINIMUM_OS_REQUIREMENTS_NOT_MET
}
