/*
 * Parsed per-network settings. fromJsonArray builds one instance per usable entry of the mediate
 * networks array, pairing its configuration object with the placement ids looked up under the same
 * name. AdapterPool.configureAdapters then hands each instance to the adapter whose canonical name
 * matches, and the accessors read string values from the configuration object with defaults.
 */
package com.fyber.fairbid.mediation.adapter;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.NetworkPlacementIds;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One network's remote settings from the mediate "networks" list: its credentials and flags (the
 * "configuration" object) and the placement ids the placements use for it.
 */
public class AdapterConfiguration {

    /**
     * The network's canonical name, the key of its adapter in the pool.
     */
    public final String networkName;
    /**
     * Never null when built by fromJsonArray, because a missing configuration becomes an empty
     * object.
     */
    public final JSONObject values;
    public final NetworkPlacementIds placementIds;

    public AdapterConfiguration(String networkName, JSONObject values, NetworkPlacementIds placementIds) {
        this.networkName = networkName;
        this.values = values;
        this.placementIds = placementIds;
    }

    /**
     * One configuration for each named entry of the array; a null array gives none.
     */
    @NonNull
    public static List<AdapterConfiguration> fromJsonArray(@Nullable JSONArray networks,
                                                           Map<String, NetworkPlacementIds> placementIds) {
        if (networks == null) {
            return Collections.emptyList();
        }
        List<AdapterConfiguration> configurations = new ArrayList<>();
        for (int i = 0; i < networks.length(); i++) {
            JSONObject network = networks.optJSONObject(i);
            // Entries that are not objects, or that have a missing or empty name, are skipped, so
            // [{"name":"admob"}, "x", {}] gives one configuration. Duplicate names each produce an
            // entry, and configureAdapters keeps the last one.
            if (network == null) {
                continue;
            }
            String name = network.optString("name");
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            JSONObject values = network.optJSONObject("configuration");
            NetworkPlacementIds ids = placementIds.get(name);
            configurations.add(new AdapterConfiguration(name,
                    values != null ? values : new JSONObject(),
                    ids != null ? ids : new NetworkPlacementIds()));
        }
        return configurations;
    }

    /**
     * The stored GDPR consent: 1 = did consent, 0 = did not consent, -1 = unknown.
     */
    public static int getGdprConsent(Context context) {
        // Reads the same "fairbid.privacy" preferences file that AdapterPool registers each
        // started adapter on, so a change there reaches those adapters as a preference change.
        return context.getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE).getInt("gdpr_consent", -1);
    }

    @Nullable
    public String getValue(String key) {
        return optValue(key, null);
    }

    @Nullable
    public String optValue(String key, @Nullable String defaultValue) {
        // Absent keys and JSON null give the default, and other values come back as strings, so 5
        // gives "5" and true gives "true".
        return values.has(key) && !values.isNull(key) ? values.optString(key) : defaultValue;
    }

    public boolean isProgrammatic(String networkPlacementId) {
        return placementIds.programmaticIds.contains(networkPlacementId);
    }

    public NetworkPlacementIds getPlacementIds() {
        return placementIds;
    }
}
