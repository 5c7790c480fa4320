/*
 * Carries the five network header values from one auction reply and turns them into event
 * parameters through toMap. Each field is set once in the constructor, and any of them may be
 * null.
 */
package com.fyber.fairbid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The network details an auction reply gives in its headers, as reported with an event.
 */
public final class NetworkHeaders implements MetricParams {

    @Nullable
    public final String adNetwork;
    @Nullable
    public final String adomain;
    @Nullable
    public final String campaignId;
    @Nullable
    public final String creativeId;
    @Nullable
    public final String session;

    public NetworkHeaders(@Nullable String adNetwork, @Nullable String adomain,
                          @Nullable String campaignId, @Nullable String creativeId,
                          @Nullable String session) {
        this.adNetwork = adNetwork;
        this.adomain = adomain;
        this.campaignId = campaignId;
        this.creativeId = creativeId;
        this.session = session;
    }

    @NonNull
    @Override
    public Map<String, ?> toMap() {
        // Every key is always put, so a missing header appears as a null value under its key
        // instead of as an absent key; HashMap accepts these nulls.
        Map<String, Object> map = new HashMap<>();
        map.put("ad_network", adNetwork);
        map.put("adomain", adomain);
        map.put("campaign_id", campaignId);
        map.put("creative_id", creativeId);
        map.put("session_id", session);
        return map;
    }
}
