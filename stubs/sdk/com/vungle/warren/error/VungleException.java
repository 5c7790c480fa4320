// Stand-in for the Vungle SDK error, carrying an exception code.
package com.vungle.warren.error;

public class VungleException extends Exception {

    public static final int NO_FILL = 1;
    public static final int NETWORK_ERROR = 2;

    private final int exceptionCode;

    public VungleException(int exceptionCode) {
        super("Vungle error " + exceptionCode);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
