/*
 * Process-wide plugin framework details, kept in volatile static fields that are null until
 * assigned and readable from any thread.
 */
package com.fyber.fairbid.internal;

/**
 * The plugin framework the host app uses, if any, and its versions.
 */
public final class Framework {

    public static volatile String framework;
    public static volatile String frameworkVersion;
    public static volatile String pluginVersion;

    private Framework() {
    }
}
