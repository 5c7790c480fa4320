// Stand-in for the Ogury SDK: an error with a code, handed to onAdError.
package com.ogury.core;

public class OguryError {

    private final int errorCode;
    private final String message;

    public OguryError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
