// Stand-in for the Facebook Audience Network load error.
package com.facebook.ads;

public class AdError {

    /**
     * Audience Network's own AdError uses 1000 and 1001 for these.
     */
    public static final int NETWORK_ERROR_CODE = 1;
    public static final int NO_FILL_ERROR_CODE = 2;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
