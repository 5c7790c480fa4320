/*
 * Describes the network instance an event concerns and flattens it into event parameters through
 * toMap. Fields are fixed at construction.
 */
package com.fyber.fairbid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The network instance an event is about.
 */
public final class NetworkModelInfo implements MetricParams {

    public final String canonicalName;
    public final String name;
    public final String placementId;
    /**
     * Boxed so that an event can have no impression id; toMap then puts null under
     * "impression_id".
     */
    @Nullable
    public final Integer impressionId;
    @Nullable
    public final Integer zoneId;

    public NetworkModelInfo(String canonicalName, String name, String placementId,
                            @Nullable Integer impressionId, @Nullable Integer zoneId) {
        this.canonicalName = canonicalName;
        this.name = name;
        this.placementId = placementId;
        this.impressionId = impressionId;
        this.zoneId = zoneId;
    }

    @NonNull
    @Override
    public Map<String, ?> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("network", canonicalName);
        map.put("network_name", name);
        // The placement id is reported under "instance_id", not under a placement key.
        map.put("instance_id", placementId);
        map.put("impression_id", impressionId);
        map.put("zone_id", zoneId);
        return map;
    }
}
