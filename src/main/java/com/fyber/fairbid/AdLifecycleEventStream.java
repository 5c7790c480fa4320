/*
 * One shared EventStream carries the events of every placement, and listeners tell them apart by
 * instanceof or getType. The four event classes here extend AdEvents.AdEvent and take codes 0, 2,
 * 3 and 4, leaving 1 to ShowEvent. Beyond type and placement, RequestStartedEvent carries a future
 * for the fetch's audit and DisplayEvent carries the failed result.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

/**
 * The bus for the request and show events of all placements.
 */
public class AdLifecycleEventStream {

    public final EventStream<AdEvents.AdEvent> eventStream = new EventStream<>();

    /**
     * A new fetch started; the future completes with its waterfall audit.
     */
    public static class RequestStartedEvent extends AdEvents.AdEvent {
        /**
         * Handed over unfinished, so listeners can attach before the waterfall completes.
         */
        public final SettableFuture<WaterfallAuditResult> auditResultFuture;

        public RequestStartedEvent(Constants.AdType adType, int placementId,
                                   SettableFuture<WaterfallAuditResult> auditResultFuture) {
            super(adType, placementId);
            this.auditResultFuture = auditResultFuture;
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * A show ended without an ad on screen (not fetched, no fill or a request error).
     */
    public static class DisplayEvent extends AdEvents.AdEvent {
        /**
         * Holds the reason; listeners such as the example read it through getErrorMessage.
         */
        public final DisplayResult displayResult;

        public DisplayEvent(Constants.AdType adType, int placementId, DisplayResult displayResult) {
            super(adType, placementId);
            this.displayResult = displayResult;
        }

        @Override
        public int getType() {
            return 2;
        }
    }

    /**
     * A waterfall audit of the placement was accepted.
     */
    public static class WaterfallProgressEvent extends AdEvents.AdEvent {
        public WaterfallProgressEvent(Constants.AdType adType, int placementId) {
            super(adType, placementId);
        }

        @Override
        public int getType() {
            return 3;
        }
    }

    /**
     * The fill of the placement was dropped because another fill of its ad type was shown.
     */
    public static class FillInvalidatedEvent extends AdEvents.AdEvent {
        public FillInvalidatedEvent(Constants.AdType adType, Integer placementId) {
            // placementId must not be null, because it is unboxed into the int field of AdEvent.
            super(adType, placementId);
        }

        @Override
        public int getType() {
            return 4;
        }
    }
}
