/*
 * Holds the texts of start-up errors. The unsupported-version text takes the minimum API level
 * constant when the class loads.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.internal.Constants;

/**
 * Texts of the errors logged while starting the SDK.
 */
public final class ErrorMessages {

    public static final String SDK_VERSION_NOT_SUPPORTED = "FairBid not started! This Android version is not supported, the minimum API level is "
            + Constants.MINIMUM_SUPPORTED_SDK_VERSION + ".";

    private ErrorMessages() {
    }
}
