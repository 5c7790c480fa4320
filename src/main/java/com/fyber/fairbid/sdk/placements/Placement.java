/*
 * Holds the configuration of one ad placement and builds placements from a server JSON array.
 * fromJsonArray first maps each ad type to a default record strategy taken from the provider. It
 * then turns every JSON object in the array into a Placement, passes that type's strategy to
 * AdUnit.fromJsonArray, and keys the results by placement id. Once built, a Placement gives its
 * default ad unit and, through isCapped, reports whether any of its capping rules matches a given
 * capping context.
 */
package com.fyber.fairbid.sdk.placements;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.AdUnit;
import com.fyber.fairbid.CappingContext;
import com.fyber.fairbid.FrequencyLimitParser;
import com.fyber.fairbid.ItemPredicate;
import com.fyber.fairbid.RecordStrategy;
import com.fyber.fairbid.RecordStrategyProvider;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.UnconfiguredNetworkInstance;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Placement {

    public static final String JSON_KEY = "placements";

    public static final int NO_BANNER_REFRESH = -1;
    public static final int INVALID_ID = -1;

    /**
     * Placeholder with an empty name, INVALID_ID and no capping rules or ad units, so isCapped on
     * it is always false and getDefaultAdUnit returns AdUnit.DEFAULT.
     */
    public static final Placement DUMMY_PLACEMENT = new Placement(
            "",
            INVALID_ID,
            Constants.AdType.UNKNOWN,
            Collections.emptyList(),
            Collections.emptyList(),
            true,
            NO_BANNER_REFRESH
    );

    public final String name;
    public final int id;
    public final Constants.AdType adType;
    public final List<ItemPredicate> cappingRules;
    public final List<AdUnit> adUnits;
    public final boolean mediationFallback;
    public final int bannerRefreshInterval;

    public Placement(@NonNull String name,
                     int id,
                     Constants.AdType adType,
                     @NonNull List<ItemPredicate> cappingRules,
                     @NonNull List<AdUnit> adUnits,
                     boolean mediationFallback,
                     int bannerRefreshInterval) {
        // The name is stored trimmed, so " main " becomes "main"; a null name throws
        // NullPointerException here.
        this.name = name.trim();
        this.id = id;
        this.adType = adType;
        this.cappingRules = cappingRules;
        this.adUnits = adUnits;
        this.mediationFallback = mediationFallback;
        this.bannerRefreshInterval = bannerRefreshInterval;
    }

    /**
     * Builds placements, keyed by their id, from a placements JSON array.
     */

    @NonNull
    public static Map<Integer, Placement> fromJsonArray(
            @Nullable JSONArray jsonArray,
            @NonNull final RecordStrategyProvider recordStrategy,
            @NonNull UnconfiguredNetworkInstance unconfiguredNetworkInstance) {
        // A missing array gives an empty map rather than null, so callers can iterate over the
        // result without a null check.
        if (jsonArray == null) {
            return Collections.emptyMap();
        }

        Map<Integer, Placement> result = new HashMap<>();

        final int len = jsonArray.length();

        EnumMap<Constants.AdType, RecordStrategy> adTypeToDefaultRecordStrategy = new EnumMap<>(Constants.AdType.class);
        adTypeToDefaultRecordStrategy.put(Constants.AdType.BANNER, recordStrategy.getBannerStrategy());
        adTypeToDefaultRecordStrategy.put(Constants.AdType.INTERSTITIAL, recordStrategy.getInterstitialStrategy());
        adTypeToDefaultRecordStrategy.put(Constants.AdType.REWARDED, recordStrategy.getRewardedStrategy());
        // UNKNOWN placements get the same record strategy as interstitial ones, so their ad units
        // are still built with a strategy.
        adTypeToDefaultRecordStrategy.put(Constants.AdType.UNKNOWN, recordStrategy.getInterstitialStrategy());

        for (int i = 0; i < len; i++) {
            final JSONObject jsonObj = jsonArray.optJSONObject(i);
            // Array entries that are not JSON objects are skipped without error.
            if (jsonObj == null) {
                continue;
            }

            final String name = jsonObj.optString("name");
            // optInt yields 0 when "id" is missing.
            final int placementId = jsonObj.optInt("id");
            final Constants.AdType adType = Constants.AdType.fromPlacementType(jsonObj.optString("type"));
            final List<ItemPredicate> cappingRules = FrequencyLimitParser.parse(jsonObj.optJSONArray("frequency_limits"), 0);

            final List<AdUnit> adUnits = AdUnit.fromJsonArray(jsonObj.optJSONArray("ad_units"), adType,
                    adTypeToDefaultRecordStrategy.get(adType), unconfiguredNetworkInstance);
            // Fallback to mediation is on unless the JSON explicitly sets it to false.
            final boolean mediationFallback = jsonObj.optBoolean("mediation_fallback", true);

            // Refresh stays NO_BANNER_REFRESH unless a refresh object with an interval key is
            // present. A given interval is raised to at least 15, so 10 becomes 15 while 30 stays
            // 30, and a non-numeric value reads as 0 and also becomes 15.
            int bannerRefreshInterval = NO_BANNER_REFRESH;
            JSONObject bannerRefreshOptions = jsonObj.optJSONObject("refresh");
            if (bannerRefreshOptions != null && bannerRefreshOptions.has("interval")) {
                bannerRefreshInterval = Math.max(bannerRefreshOptions.optInt("interval"), 15);
            }

            // Placements with the same id overwrite each other, so the last one in the array wins,
            // and entries without an id all share key 0.
            result.put(placementId, new Placement(name, placementId, adType, cappingRules, adUnits, mediationFallback, bannerRefreshInterval));
        }

        return result;
    }

    public boolean canFallbackToMediation() {
        return this.mediationFallback;
    }

    public Constants.AdType getAdType() {
        return this.adType;
    }

    public List<AdUnit> getAdUnits() {
        return this.adUnits;
    }

    public int getBannerRefreshInterval() {
        return this.bannerRefreshInterval;
    }

    /**
     * @return the first ad unit, or the default ad unit when there is none
     */
    public AdUnit getDefaultAdUnit() {
        // The first listed ad unit is the default; AdUnit.DEFAULT covers placements configured
        // with no ad units.
        if (!this.adUnits.isEmpty()) {
            return this.adUnits.get(0);
        }

        return AdUnit.DEFAULT;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Whether or not this placement is capped at the moment.
     *
     * @param cappingContext the state the capping rules are checked against
     * @return <code>true</code> if at least one condition is met.
     * <code>false</code> if all conditions fail.
     */
    public boolean isCapped(CappingContext cappingContext) {
        // One matching rule is enough to cap the placement, so a placement with no rules is never
        // capped; each rule is checked against this placement's id.
        for (ItemPredicate itemPredicate : this.cappingRules) {
            if (itemPredicate.matches(this.id, cappingContext)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return "Placement{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", adType=" + adType +
                ", cappingRules=" + cappingRules +
                ", adUnits=" + adUnits +
                ", mediationFallback=" + mediationFallback +
                ", bannerRefreshInterval=" + bannerRefreshInterval +
                '}';
    }
}
