/*
 * Keeps one fetch state per ad type and network instance id for an adapter. A state is created on
 * first lookup and then shared by every caller that asks for the same pair.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.common.lifecycle.FetchOptions;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The fetch states of one adapter, keyed by ad type and network instance id.
 */
public class FetchStateRegistry {

    public final ConcurrentHashMap<AdCacheKey, AdInstanceState> states = new ConcurrentHashMap<>();

    /**
     * The state for the options' key, created in the init state when there is none.
     */
    public AdInstanceState getState(FetchOptions fetchOptions) {
        AdCacheKey key = new AdCacheKey(fetchOptions.getAdType(), fetchOptions.getNetworkInstanceId());
        AdInstanceState state = states.get(key);
        if (state == null) {
            AdInstanceState created = new AdInstanceState(fetchOptions);
            // When two threads miss at once, putIfAbsent keeps the first state stored, and the
            // other caller drops its own and returns that one.
            state = states.putIfAbsent(key, created);
            if (state == null) {
                state = created;
            }
        }
        return state;
    }
}
