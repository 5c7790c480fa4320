// Stand-in for the marketplace bridge SDK: loads the ad of an exchange auction reply and hands it to
// the marketplace adapter. Only the members the project calls are here.
package com.fyber.marketplace.fairbid.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class MarketplaceBridge {

    /**
     * Tests set this to false to make every load fail with FAILED_TO_LOAD_AD.
     */
    public static volatile boolean fill = true;

    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String version;
    public volatile boolean muted;

    MarketplaceBridge(String version) {
        this.version = version;
    }

    public static MarketplaceBridge initialize(Context context, String appId, String version, boolean logging) {
        return new MarketplaceBridge(version);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void loadInterstitialAd(String placementId, JSONObject auction, Map<String, String> meta,
                                   MarketplaceAdLoadListener<MarketplaceInterstitialAd> listener) {
        load(auction, listener, new MarketplaceInterstitialAd());
    }

    public void loadRewardedAd(String placementId, JSONObject auction, Map<String, String> meta,
                               MarketplaceAdLoadListener<MarketplaceRewardedAd> listener) {
        load(auction, listener, new MarketplaceRewardedAd());
    }

    public void loadBannerAd(String placementId, JSONObject auction, Map<String, String> meta,
                             MarketplaceAdLoadListener<MarketplaceBannerAd> listener) {
        load(auction, listener, new MarketplaceBannerAd());
    }

    public MarketplaceAuctionParameters getAuctionParameters(String placementId) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("version", version);
        } catch (JSONException e) {
            // a string value cannot fail
        }
        return new MarketplaceAuctionParameters(entry);
    }

    /**
     * The auction reply must carry an "ad" object with non-empty "markup".
     */
    private <T> void load(JSONObject auction, MarketplaceAdLoadListener<T> listener, T ad) {
        final MarketplaceAdLoadError error;
        JSONObject adJson = auction == null ? null : auction.optJSONObject("ad");
        if (!fill) {
            error = MarketplaceAdLoadError.FAILED_TO_LOAD_AD;
        } else if (adJson == null || adJson.optString("markup", "").isEmpty()) {
            error = MarketplaceAdLoadError.FAILED_TO_PARSE_AD_CONTENT;
        } else {
            error = null;
        }
        mainHandler.post(() -> {
            if (error == null) {
                listener.onAdLoaded(ad);
            } else {
                listener.onAdLoadFailed(error);
            }
        });
    }
}
