/*
 * Wraps a JSON section of the SDK configuration with the behaviour of the base section.
 */
package com.fyber.fairbid;

import org.json.JSONObject;

/**
 * A section nested in the SDK configuration.
 */
public class NestedConfiguration extends ConfigSection {
    public NestedConfiguration(JSONObject json) {
        super(json);
    }
}
