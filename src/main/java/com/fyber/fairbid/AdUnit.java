/*
 * Builds ad units from the configuration JSON and answers their timeouts and exchange endpoint
 * from a merged configuration section. fromJsonArray turns each JSON object into an ad unit. Its
 * section holds the unit's own keys plus any that the record strategy's defaults add. Each of its
 * network models gets extras from that network's configuration, or from the unconfigured-instance
 * settings when the network has none. The timeout getters read the section with fixed fallbacks,
 * so an ad unit that lacks a key still answers.
 */
package com.fyber.fairbid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad unit of a placement: its capping rules, its network models in waterfall order and its
 * configuration ("timeout" and "auction_timeout" in seconds, "exchange_endpoint",
 * "fill_cooldown_time").
 */
public class AdUnit {

    /**
     * Stands for "no ad unit": a placement without ad units gives this one.
     */
    public static final AdUnit DEFAULT = new AdUnit("", -1, Collections.<ItemPredicate>emptyList(),
            Collections.<NetworkModel>emptyList(), null, new ConfigSection());

    /**
     * Names "no network" where a network model is missing.
     */
    public static final NoNetwork NONE = new NoNetwork("none", "None");

    /**
     * A name pair for "no network". Its constructor is package-private, so only code in this
     * package can make one.
     */
    public static final class NoNetwork {
        public final String canonicalName;
        public final String displayName;

        NoNetwork(String canonicalName, String displayName) {
            this.canonicalName = canonicalName;
            this.displayName = displayName;
        }
    }

    public final String name;
    public final int id;
    public final List<ItemPredicate> cappingRules;
    /**
     * Same order as the "networks" array; entries that are not JSON objects are left out.
     */
    public final List<NetworkModel> networkModels;
    /**
     * The ad type's settings this ad unit was built with.
     */
    @Nullable
    public final RecordStrategy options;
    public final ConfigSection config;

    public AdUnit(String name, int id, List<ItemPredicate> cappingRules,
                  List<NetworkModel> networkModels, @Nullable RecordStrategy options,
                  ConfigSection config) {
        this.name = name;
        this.id = id;
        this.cappingRules = cappingRules;
        this.networkModels = networkModels;
        this.options = options;
        this.config = config;
    }

    @NonNull
    public static List<AdUnit> fromJsonArray(@Nullable JSONArray jsonArray, Constants.AdType adType,
                                             @Nullable RecordStrategy recordStrategy,
                                             @NonNull UnconfiguredNetworkInstance unconfiguredNetworkInstance) {
        // A missing array gives an empty, unmodifiable list, not an error.
        if (jsonArray == null) {
            return Collections.emptyList();
        }
        List<AdUnit> adUnits = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the result can be shorter than the
            // array.
            if (json == null) {
                continue;
            }
            // A missing or non-numeric id gives 0, and this id also goes into every network model
            // of the ad unit.
            int id = json.optInt("id");

            // The ad unit's own keys, completed by the ad type's settings.
            ConfigSection config = new ConfigSection(json);
            if (recordStrategy != null && recordStrategy.defaults != null) {
                config.fillMissingFrom(recordStrategy.defaults);
            }

            List<NetworkModel> networkModels = new ArrayList<>();
            JSONArray networks = json.optJSONArray("networks");
            if (networks != null) {
                for (int j = 0; j < networks.length(); j++) {
                    JSONObject network = networks.optJSONObject(j);
                    if (network == null) {
                        continue;
                    }
                    // A network without its own configuration uses the unconfigured-instance
                    // settings.
                    AdTypeConfigStore networkConfig = unconfiguredNetworkInstance.networks.get(network.optString("name"));
                    if (networkConfig == null) {
                        networkConfig = unconfiguredNetworkInstance.settings;
                    }
                    // Each model gets this ad unit's ad type and id, and only the extras for that
                    // ad type.
                    networkModels.add(NetworkModel.fromJson(network, adType, id,
                            networkConfig.getExtras(adType)));
                }
            }

            // A missing "name" gives an empty string; capping rules come from "frequency_limits",
            // parsed with FrequencyLimitParser.AD_UNIT.
            adUnits.add(new AdUnit(json.optString("name"), id,
                    FrequencyLimitParser.parse(json.optJSONArray("frequency_limits"), FrequencyLimitParser.AD_UNIT),
                    networkModels, recordStrategy, config));
        }
        return adUnits;
    }

    /**
     * The waterfall timeout in seconds, 10 unless configured.
     */
    public int timeoutSeconds() {
        // A fractional value is cut down, so 2.5 gives 2 seconds.
        return config.<Number>get("timeout", 10).intValue();
    }

    /**
     * The auction timeout in seconds, 3 unless configured.
     */
    public long getAuctionTimeout() {
        // A configured 1.5 gives 1 second, as longValue truncates.
        return config.<Number>get("auction_timeout", 3).longValue();
    }

    /**
     * The exchange endpoint; empty or null means this ad unit runs no auction.
     */
    @Nullable
    public String getMarketplaceUrl() {
        return config.<String>get("exchange_endpoint", null);
    }

    @Override
    public String toString() {
        // The endpoint is read through getMarketplaceUrl, so a missing one prints as 'null'.
        return "AdUnit{name='" + name + "', id=" + id + ", cappingRules=" + cappingRules
                + ", networkModels=" + networkModels + ", marketplaceUrl='" + getMarketplaceUrl()
                + "'}";
    }
}
