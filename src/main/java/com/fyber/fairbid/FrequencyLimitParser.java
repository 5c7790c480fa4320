/*
 * Turns frequency limit JSON into item predicates for one counting level. parse picks the id
 * column from the level and builds one FrequencyLimit per usable entry. Each limit then asks a
 * capping context how many impressions were counted since the start of its window.
 */
package com.fyber.fairbid;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses "frequency_limits": each entry {"impressions": n, "interval": seconds} caps the item once
 * n impressions were recorded for it within the last interval seconds.
 */
public class FrequencyLimitParser {

    /**
     * What the rules count impressions of: an ad unit, a network instance, or (any other level) a
     * placement.
     */
    public static final int AD_UNIT = 1;
    public static final int NETWORK = 2;

    public static List<ItemPredicate> parse(@Nullable JSONArray jsonArray, int level) {
        if (jsonArray == null) {
            return Collections.emptyList();
        }
        // The column chosen here is the one that countImpressions later filters on.
        String idColumn = level == AD_UNIT ? "ad_unit_id" : level == NETWORK ? "network_id" : "placement_id";
        List<ItemPredicate> rules = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            // Entries that are not objects, or that lack "impressions", are skipped. A missing
            // interval reads as 0, so that window starts at the current second.
            if (json != null && json.has("impressions")) {
                rules.add(new FrequencyLimit(idColumn, json.optInt("impressions"), json.optLong("interval")));
            }
        }
        return rules;
    }

    public static class FrequencyLimit implements ItemPredicate {
        public final String idColumn;
        public final int impressions;
        public final long intervalSeconds;

        public FrequencyLimit(String idColumn, int impressions, long intervalSeconds) {
            this.idColumn = idColumn;
            this.impressions = impressions;
            this.intervalSeconds = intervalSeconds;
        }

        @Override
        public boolean matches(int id, CappingContext cappingContext) {
            // Example: with impressions 3, interval 3600 and the clock at 10000 s, since is 6400,
            // so the item matches once at least 3 impressions have timestamps of 6400 or later.
            long since = System.currentTimeMillis() / 1000L - intervalSeconds;
            return cappingContext.countImpressions(idColumn, id, since) >= impressions;
        }

        @Override
        public String toString() {
            return "FrequencyLimit{" + idColumn + ", impressions=" + impressions
                    + ", interval=" + intervalSeconds + "s}";
        }
    }
}
