/*
 * Extends the fetch result so a successful fetch can carry its cached ad. The failure constructor
 * hands the failure to the parent and leaves cachedAd null.
 */
package com.fyber.fairbid.mediation.abstr;

import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchResult;

public class DisplayableFetchResult extends FetchResult {

    public CachedAd cachedAd;

    public DisplayableFetchResult(CachedAd cachedAd) {
        this.cachedAd = cachedAd;
    }

    public CachedAd getCachedAd() {
        return cachedAd;
    }

    public DisplayableFetchResult(FetchFailure fetchFailure) {
        super(fetchFailure);
    }

}
