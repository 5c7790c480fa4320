/*
 * Keeps one AdExtras per ad type in the inherited configValues map, keyed by the ad type's enum
 * name. fromJson fills the interstitial, rewarded and banner entries from their JSON sub-objects.
 * update later pushes the matching section of an AdTypeSettings into each stored entry. Lookups
 * that miss pass defaultExtras as the fallback.
 */
package com.fyber.fairbid;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;

import org.json.JSONObject;

/**
 * Holds one {@link AdExtras} per ad type
 */
public class AdTypeConfigStore extends ConfigStore {

    /**
     * Built from an empty JSON object and passed as the fallback to get for any ad type without an
     * entry.
     */
    public AdExtras defaultExtras = AdExtras.fromJson(new JSONObject());

    @NonNull
    public static AdTypeConfigStore fromJson(JSONObject data) {
        AdTypeConfigStore store = new AdTypeConfigStore();
        // A null argument is replaced by an empty object so the optJSONObject calls below can run;
        // each ad type then gets extras built from a null sub-object.
        if (data == null) {
            data = new JSONObject();
        }

        store.configValues.put(Constants.AdType.INTERSTITIAL.name(), AdExtras.fromJson(data.optJSONObject("interstitial")));
        store.configValues.put(Constants.AdType.REWARDED.name(), AdExtras.fromJson(data.optJSONObject("rewarded")));
        store.configValues.put(Constants.AdType.BANNER.name(), AdExtras.fromJson(data.optJSONObject("banner")));

        return store;
    }

    public AdExtras getExtras(Constants.AdType adType) {
        return get(adType.name(), defaultExtras);
    }

    /**
     * Updates the extras objects in place, so the instances fromJson stored are the ones changed;
     * a ConfigException from any update stops the remaining types.
     */
    public void update(AdTypeSettings adTypeConfigs) throws ConfigException {
        AdExtras extras;

        extras = getExtras(Constants.AdType.INTERSTITIAL);
        extras.update(adTypeConfigs.getInterstitialConfiguration());

        extras = getExtras(Constants.AdType.REWARDED);
        extras.update(adTypeConfigs.getRewardedConfiguration());

        extras = getExtras(Constants.AdType.BANNER);
        extras.update(adTypeConfigs.getBannerConfiguration());
    }
}
