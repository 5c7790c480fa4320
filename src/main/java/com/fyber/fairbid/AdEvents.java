/*
 * Holds the event base type and the show event. AdEvent carries the ad type and placement id that
 * every listener keys on. getType gives each subclass a fixed code: 1 here, and 0, 2, 3 and 4 in
 * AdLifecycleEventStream. ShowEvent takes both fields from its audit result.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

/**
 * The events of the ad lifecycle stream (AdLifecycleEventStream).
 */
public final class AdEvents {

    /**
     * An event about one placement. Its type tells the kinds apart: 1 is a show (ShowEvent).
     */
    public abstract static class AdEvent {
        public final Constants.AdType adType;
        public final int placementId;

        protected AdEvent(Constants.AdType adType, int placementId) {
            this.adType = adType;
            this.placementId = placementId;
        }

        public abstract int getType();
    }

    /**
     * The winning fill of a placement was shown; adDisplay reports how the show goes.
     */
    public static class ShowEvent extends AdEvent {
        public final boolean isAutoRequest;
        public final WaterfallAuditResult auditResult;
        public final AdDisplay adDisplay;

        public ShowEvent(WaterfallAuditResult auditResult, AdDisplay adDisplay) {
            // The placement id comes from the audit's mediation request, so a ShowEvent always
            // names the placement that was requested.
            super(auditResult.getAdType(), auditResult.mediationRequest.getPlacementId());
            // Interstitials and rewarded ads are shown only when the host calls showAd, whatever
            // request fetched them; a banner is shown straight from its request, automatic or not.
            this.isAutoRequest = adType == Constants.AdType.BANNER && auditResult.mediationRequest.isAutoRequest();
            this.auditResult = auditResult;
            this.adDisplay = adDisplay;
        }

        @Override
        public int getType() {
            return 1;
        }
    }
}
