/*
 * Carries one ad unit id as a metric parameter, turning it into a single-entry map keyed
 * "ad_unit_id" with the id boxed as an Integer.
 */
package com.fyber.fairbid;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

public final class AdUnitIdParams implements MetricParams {
    public final int adUnitId;

    public AdUnitIdParams(int adUnitId) {
        this.adUnitId = adUnitId;
    }

    @NotNull
    @Override
    public Map<String, ?> toMap() {
        return MapsKt.mapOf(TuplesKt.to("ad_unit_id", Integer.valueOf(this.adUnitId)));
    }
}
