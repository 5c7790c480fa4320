/*
 * Gathers the outcome of one waterfall run for a placement and its mediation request: per-network
 * results, the filling and last results, auction data, an error message and timings. Callers set
 * the mutable fields, and the getters read through to the placement.
 */
package com.fyber.fairbid.sdk.placements;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.AuctionData;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.ArrayList;
import java.util.List;

public class WaterfallAuditResult {

    @NonNull
    public final List<NetworkResult> networkResults;
    @NonNull
    public final Placement placement;
    @NonNull
    public final MediationRequest mediationRequest;
    @Nullable
    public AuctionData auditState;
    @Nullable
    public String errorMessage;
    @Nullable
    public NetworkResult fillResult;
    @Nullable
    public NetworkResult lastResult;
    public long elapsedTime;
    public long startTime;
    public long endTime;

    public WaterfallAuditResult(@NonNull Placement placement,
                                @NonNull MediationRequest mediationRequest) {
        // The list starts empty; only the reference is final, not its contents.
        this.networkResults = new ArrayList<>();
        this.placement = placement;
        this.mediationRequest = mediationRequest;
        // Fills are aged from when the request started, unless an auction replaces this.
        this.startTime = mediationRequest.getTimeStartedAt();
    }

    public Constants.AdType getAdType() {
        return placement.getAdType();
    }

    public int getDefaultAdUnitId() {
        // Through getDefaultAdUnit, this is the first ad unit's id, or AdUnit.DEFAULT's id when
        // the placement has no ad units.
        return placement.getDefaultAdUnit().id;
    }

    public int getPlacementId() {
        return placement.getId();
    }

    public boolean isFilled() {
        // The field is read once into a local, so the null check and the success check see the
        // same result.
        NetworkResult fillResult = this.fillResult;
        return fillResult != null && fillResult.getFetchResult().isSuccess();
    }

    public enum AuditOutcome {
        FILL, NO_FILL, ERROR
    }
}
