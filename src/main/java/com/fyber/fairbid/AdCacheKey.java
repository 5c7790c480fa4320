/*
 * A value key that combines ad type and instance id, for use in hash-based maps and sets.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.internal.Constants;

/**
 * Identifies one fetched ad of an adapter: the ad type and the network instance id.
 */
public final class AdCacheKey {

    public final Constants.AdType adType;
    public final String instanceId;

    public AdCacheKey(Constants.AdType adType, String instanceId) {
        this.adType = adType;
        this.instanceId = instanceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdCacheKey that = (AdCacheKey) o;
        if (adType != that.adType) return false;
        // Two null instance ids count as equal, which matches hashCode, where a null field adds 0.
        return instanceId != null ? instanceId.equals(that.instanceId) : that.instanceId == null;
    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier combination, so equal keys always get equal hashes.
        int result = adType != null ? adType.hashCode() : 0;
        result = 31 * result + (instanceId != null ? instanceId.hashCode() : 0);
        return result;
    }
}
