/*
 * Wraps a JSON object as a ConfigSection, and fromJson is a plain factory over the constructor.
 */
package com.fyber.fairbid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * A network's settings for one ad type. Keys it does not set itself are taken over from the ad
 * type's settings it is updated with.
 */
public class AdExtras extends ConfigSection {

    public AdExtras(@Nullable JSONObject json) {
        super(json);
    }

    @NonNull
    public static AdExtras fromJson(@Nullable JSONObject json) {
        return new AdExtras(json);
    }

    public void update(@Nullable ConfigSection fallback) throws ConfigException {
        // A null fallback throws ConfigException instead of leaving the section unchanged.
        if (fallback == null) {
            throw new ConfigException("No settings to fall back on");
        }
        fillMissingFrom(fallback);
    }
}
