/*
 * Stores settings in a public mutable map that subclasses and callers read directly. get returns
 * the stored object cast to the caller's type, while getBoolean checks the type first.
 * fillMissingFrom merges a fallback section without overwriting keys that are present.
 */
package com.fyber.fairbid;

import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Key to value settings read with a default. Built empty or from the keys of a JSON object.
 */
public class ConfigSection {

    /**
     * ConfigStore calls containsKey on this map to decide whether to ask its fallback.
     */
    public final Map<String, Object> configValues = new HashMap<>();

    public ConfigSection() {
    }

    /**
     * Copies every key of the json; a null json gives an empty section.
     */
    public ConfigSection(@Nullable JSONObject json) {
        configValues.putAll(Utils.createMapFromJsonObject(json));
    }

    public void putValue(String key, Object value) {
        configValues.put(key, value);
    }

    /**
     * Adds each non-null value of the fallback whose key this section lacks.
     */
    public void fillMissingFrom(ConfigSection fallback) {
        for (Map.Entry<String, Object> entry : fallback.configValues.entrySet()) {
            // Because containsKey is checked, a key present here wins even when its value is null.
            // Null fallback values are never copied.
            if (!configValues.containsKey(entry.getKey()) && entry.getValue() != null) {
                configValues.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The stored value, or the default when the key is missing or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Object value = configValues.get(key);
        // A key stored with null reads as missing and yields the default.
        return value != null ? (T) value : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key, null);
        // Unlike get, a value of another type, such as the string "true", gives the default
        // instead of being cast.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * A section could not be completed from the settings it depends on.
     */
    public static class ConfigException extends Exception {
        public ConfigException(String message) {
            super(message);
        }
    }
}
