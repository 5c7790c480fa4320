/*
 * Describes the cross-platform framework as an analytics part. The platform name, the framework
 * version and the plugin version are put into a fresh map on every toMap call, and byName turns a
 * reported framework name back into a platform.
 */
package com.fyber.fairbid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The cross-platform framework (not "native") the app runs the SDK from.
 */
public final class FrameworkInfo implements MetricParams {

    public final Platform platform;
    @Nullable
    public final String frameworkVersion;
    public final String pluginVersion;

    public FrameworkInfo(Platform platform, @Nullable String frameworkVersion, String pluginVersion) {
        this.platform = platform;
        this.frameworkVersion = frameworkVersion;
        this.pluginVersion = pluginVersion;
    }

    @NonNull
    @Override
    public Map<String, ?> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("framework", platform.frameworkName);
        // A null framework version is still put, so the key is present in the HashMap with a null
        // value.
        map.put("framework_version", frameworkVersion);
        map.put("plugin_version", pluginVersion);
        return map;
    }

    public enum Platform {
        UNITY("unity"), FLUTTER("flutter"), REACT_NATIVE("react-native");

        /**
         * Keyed by the name the framework reports in Framework.framework.
         */
        public static final Map<String, Platform> byName;

        static {
            // The map is keyed by each constant's framework name, so "react-native" maps to
            // REACT_NATIVE. A name that is not in the map gets null from byName, and the
            // unmodifiable wrapper rejects changes.
            Map<String, Platform> map = new HashMap<>();
            for (Platform platform : values()) {
                map.put(platform.frameworkName, platform);
            }
            byName = Collections.unmodifiableMap(map);
        }

        public final String frameworkName;

        Platform(String frameworkName) {
            this.frameworkName = frameworkName;
        }
    }
}
