/*
 * Describes one network instance within an ad unit and builds it from the server's JSON. fromJson
 * reads every key with a default, so a missing key never throws. The caller supplies the ad type,
 * ad unit id and extras, and the JSON supplies the rest. networkId and variantId are mutable and
 * filled after construction, so a model built by the constructor alone keeps -1 and an empty
 * string.
 */
package com.fyber.fairbid.mediation.display;

import com.fyber.fairbid.AdExtras;
import com.fyber.fairbid.FrequencyLimitParser;
import com.fyber.fairbid.ItemPredicate;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One network instance of an ad unit: the network (by canonical name) and the network's own
 * placement id to fetch.
 */
public class NetworkModel {

    /**
     * fromJson only ever picks the first two values, from the programmatic flag.
     */
    public enum DemandType {
        TRADITIONAL_MEDIATION, PROGRAMMATIC_MEDIATION, FYBER_MARKET_PLACE
    }

    public final String name;
    /**
     * -1 means no zone.
     */
    public final int zoneId;
    public final Constants.AdType adType;
    public final DemandType demandType;
    public final int adUnitId;
    public final String placementId;
    public final List<ItemPredicate> cappingRules;
    public final Map<String, Object> data;
    public final double pricingValue;
    public final AdExtras adExtras;
    /**
     * 0 means none.
     */
    public final int impressionId;
    /**
     * The instance id of the network in the mediate configuration, -1 when there is none.
     */
    public int networkId = -1;
    public String variantId = "";

    public NetworkModel(String name, int zoneId, Constants.AdType adType, DemandType demandType,
                        int adUnitId, String placementId, List<ItemPredicate> cappingRules,
                        Map<String, Object> data, double pricingValue, AdExtras adExtras,
                        int impressionId) {
        this.name = name;
        this.zoneId = zoneId;
        this.adType = adType;
        this.demandType = demandType;
        this.adUnitId = adUnitId;
        this.placementId = placementId;
        this.cappingRules = cappingRules;
        this.data = data;
        this.pricingValue = pricingValue;
        this.adExtras = adExtras;
        this.impressionId = impressionId;
    }

    /**
     * Parses one entry of an ad unit's "networks" array.
     */
    public static NetworkModel fromJson(JSONObject json, Constants.AdType adType, int adUnitId,
                                        AdExtras adExtras) {
        // Worked case: {"name":"n","instance_id":"7","programmatic":true} gives zoneId -1,
        // PROGRAMMATIC_MEDIATION, placementId "7", pricingValue 0.0 and impressionId 0; without
        // "programmatic" the demand type is TRADITIONAL_MEDIATION. optString turns a missing name
        // or instance_id into "", not null, and data is parsed only when the key exists, otherwise
        // it is an immutable empty map.
        NetworkModel model = new NetworkModel(
                json.optString("name"),
                json.optInt("zone_id", -1),
                adType,
                json.optBoolean("programmatic", false)
                        ? DemandType.PROGRAMMATIC_MEDIATION : DemandType.TRADITIONAL_MEDIATION,
                adUnitId,
                json.optString("instance_id"),
                FrequencyLimitParser.parse(json.optJSONArray("frequency_limits"), FrequencyLimitParser.NETWORK),
                json.has("data") ? Utils.createMapFromJsonObject(json.optJSONObject("data"))
                        : Collections.<String, Object>emptyMap(),
                json.optDouble("pricing_value", 0d),
                adExtras,
                json.optInt("impression_id", 0));
        // Set after construction because the constructor takes no parameter for them; a missing id
        // keeps -1 and a missing variant keeps "".
        model.networkId = json.optInt("id", -1);
        model.variantId = json.optString("variant_id", "");
        return model;
    }

    public String getName() {
        return name;
    }

    /**
     * The network's canonical name, which is the name the model is configured with.
     */
    public String getCanonicalName() {
        return name;
    }

    public String getPlacementId() {
        return placementId;
    }

    public boolean isProgrammatic() {
        // True only for PROGRAMMATIC_MEDIATION, so a marketplace model reports false.
        return demandType == DemandType.PROGRAMMATIC_MEDIATION;
    }

    @Override
    public String toString() {
        // The leading tab and "+--" make models print as indented child lines; zoneId, adType,
        // data and capping rules are left out.
        return "\t+-- NetworkModel{name='" + name + "', placementId='" + placementId
                + "', demandType=" + demandType + ", adUnitId=" + adUnitId
                + ", networkId=" + networkId + ", pricingValue=" + pricingValue + '}';
    }
}
