/*
 * A single instance, created when the class loads and reachable only through getInstance, since
 * the constructor is private.
 */
package com.fyber.fairbid;

/**
 * The one reporter of internal SDK errors, handed to the parts that may run into them.
 */
public final class ErrorReporter {

    private static final ErrorReporter INSTANCE = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }
}
