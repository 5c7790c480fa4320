/*
 * Holds a banner, an error, or neither; isSuccess is just error == null, so a banner result and
 * SUCCESS both count as success. The int constructor builds a TIMEOUT error whose message embeds
 * the seconds and also keeps them in displayTimeout. Each Error pairs an ErrorType with a message.
 */
package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;

/**
 * The outcome of one show: a success, a shown banner, or a typed error.
 */
public class DisplayResult {

    /**
     * A shared result with no banner and no error.
     */
    public static final DisplayResult SUCCESS = new DisplayResult(null, null, 0);
    public static final DisplayResult NOT_READY =
            new DisplayResult(new Error(ErrorType.NOT_READY, "Ad not ready", null));

    private final BannerWrapper bannerWrapper;
    private final Error error;
    private final int displayTimeout;

    private DisplayResult(BannerWrapper bannerWrapper, Error error, int displayTimeout) {
        this.bannerWrapper = bannerWrapper;
        this.error = error;
        this.displayTimeout = displayTimeout;
    }

    public DisplayResult(BannerWrapper bannerWrapper) {
        this(bannerWrapper, null, 0);
    }

    public DisplayResult(Error error) {
        this(null, error, 0);
    }

    /**
     * The show did not report within the given number of seconds.
     */
    public DisplayResult(int timeoutSeconds) {
        // e.g. 10 gives a TIMEOUT error with the message "The ad did not show within 10 seconds",
        // and getDisplayTimeout returns 10.
        this(null, new Error(ErrorType.TIMEOUT, "The ad did not show within " + timeoutSeconds + " seconds", null),
                timeoutSeconds);
    }

    public boolean isSuccess() {
        return error == null;
    }

    /**
     * Null unless the result was built from a banner.
     */
    public BannerWrapper getBannerWrapper() {
        return bannerWrapper;
    }

    public Error getError() {
        return error;
    }

    /**
     * Zero for every result not built by the timeout constructor.
     */
    public int getDisplayTimeout() {
        return displayTimeout;
    }

    /**
     * Null on success, so callers can log it without checking the error first.
     */
    public String getErrorMessage() {
        return error != null ? error.getMessage() : null;
    }

    public enum ErrorType {
        NOT_READY,
        TIMEOUT,
        REQUEST_ERROR,
        INTERNAL_ERROR,
        AD_REUSED,
        APP_NOT_FOREGROUND,
        AD_EXPIRED
    }

    public static class Error {
        private final ErrorType errorType;
        private final String message;

        public Error(ErrorType errorType, String message, @Nullable RequestFailure requestFailure) {
            this.errorType = errorType;
            this.message = message;
        }

        public ErrorType getErrorType() {
            return errorType;
        }

        public String getMessage() {
            return message;
        }
    }
}
