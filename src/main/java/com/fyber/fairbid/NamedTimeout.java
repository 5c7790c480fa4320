/*
 * Pairs a name with a delay in milliseconds, both fixed at construction.
 */
package com.fyber.fairbid;

/**
 * A named delay in milliseconds.
 */
public class NamedTimeout {

    public final String name;
    public final int millis;

    public NamedTimeout(String name, int millis) {
        this.name = name;
        this.millis = millis;
    }
}
