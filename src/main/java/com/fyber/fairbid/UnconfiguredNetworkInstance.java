package com.fyber.fairbid;

import com.fyber.fairbid.internal.Logger;

import org.json.JSONObject;

public class UnconfiguredNetworkInstance extends ConfigSection {

    /**
     * Starts from the defaults parsed from an empty JSON object.
     */
    public final FallbackSettings settings = FallbackSettings.fromJson(new JSONObject());

    public UnconfiguredNetworkInstance(NetworkInstanceConfig instanceConfig) {
        super();
        try {
            settings.merge(instanceConfig);
        } catch (ConfigSection.ConfigException e) {
            Logger.debug("There's not gonna be a default fallback value for the non configured Network Instance");
        }


    }
}
