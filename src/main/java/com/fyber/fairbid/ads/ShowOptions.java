/*
 * Holds a mutable string map that callers fill in place through the getter.
 */
package com.fyber.fairbid.ads;

import java.util.HashMap;
import java.util.Map;

/**
 * Options for one show: custom parameters passed on with the show's tracking.
 */
public class ShowOptions {

    private final Map<String, String> customParameters = new HashMap<>();

    /**
     * Returns the live map, not a copy, so a put on it changes these options.
     */
    public Map<String, String> getCustomParameters() {
        return customParameters;
    }
}
