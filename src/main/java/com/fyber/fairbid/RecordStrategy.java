/*
 * Wraps one ad type's configuration section as the defaults its ad units fall back on. The
 * defaults can be null, because SdkConfiguration passes a missing section through as null.
 */
package com.fyber.fairbid;

/**
 * The settings an ad type gives its ad units: an ad unit keeps these unless its own
 * configuration sets them.
 */
public class RecordStrategy {

    public final ConfigSection defaults;

    public RecordStrategy(ConfigSection defaults) {
        this.defaults = defaults;
    }
}
