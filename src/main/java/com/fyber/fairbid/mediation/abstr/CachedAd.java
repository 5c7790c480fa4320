package com.fyber.fairbid.mediation.abstr;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.mediation.request.MediationRequest;

/**
 * An ad fetched ahead of time. Check isAvailable before calling show.
 */
public interface CachedAd {

	/**
	 * Displays the ad specified by the given Request Pojo
	 */
	AdDisplay show(MediationRequest request);

	/**
	 * Returns true if the ad cached is still valid
	 */
	boolean isAvailable();
	
}
