/*
 * Holds the banner section's settings, which the display timeout settings it extends parse from
 * the JSON.
 */
package com.fyber.fairbid;

import org.json.JSONObject;

/**
 * The "banner" section of the SDK configuration.
 */
public class BannerConfig extends DisplayTimeoutSettings {
    public BannerConfig(JSONObject json) {
        super(json);
    }
}
