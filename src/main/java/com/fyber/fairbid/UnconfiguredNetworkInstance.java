/*
 * Builds an ad type settings store from an empty JSON object, then applies the given instance
 * settings on top. If that update throws a ConfigException, the message is logged at debug level
 * and the store keeps whatever the empty JSON produced.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.internal.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnconfiguredNetworkInstance extends ConfigSection {

    public final AdTypeConfigStore settings = AdTypeConfigStore.fromJson(new JSONObject());

    /**
     * The configuration of each configured network, by network name.
     */
    public final Map<String, AdTypeConfigStore> networks = new HashMap<>();

    public UnconfiguredNetworkInstance(AdTypeSettings instanceConfig) {
        super();
        try {
            settings.update(instanceConfig);
        } catch (ConfigSection.ConfigException e) {
            Logger.debug("There's not gonna be a default fallback value for the non configured Network Instance");
        }


    }
}
