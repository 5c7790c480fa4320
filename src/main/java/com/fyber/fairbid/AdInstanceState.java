/*
 * Per-instance fetch record: the options it was fetched with, the future its fetch result
 * completes, the current state (starting at init) and the cached ad once one exists.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

/**
 * The fetch lifecycle of one (ad type, instance id) of an adapter. The instance is its own lock.
 */
public class AdInstanceState {

    public final FetchOptions fetchOptions;
    public final SettableFuture<FetchResult> fetchFuture = SettableFuture.create();
    public NetworkAdapter.InstanceState currentState = NetworkAdapter.InstanceState.init;
    public CachedAd cachedAd;

    public AdInstanceState(FetchOptions fetchOptions) {
        this.fetchOptions = fetchOptions;
    }

    /**
     * Synchronized on this instance, the lock the class comment names; in the code here only this
     * setter takes it.
     */
    public synchronized void setState(NetworkAdapter.InstanceState state) {
        this.currentState = state;
    }
}
