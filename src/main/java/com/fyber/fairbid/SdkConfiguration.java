/*
 * Reads the ad type sections of the parsed SDK configuration and serves them both as typed
 * settings and as RecordStrategy defaults. Each getter looks its section up by key with a null
 * fallback, so a missing section yields null rather than an error.
 */
package com.fyber.fairbid;

/**
 * The parsed "sdk_configuration": the sections "user_sessions", "interstitial", "rewarded",
 * "banner" and "events".
 */
public class SdkConfiguration extends ConfigSection implements RecordStrategyProvider, AdTypeSettings {

    public SdkConfiguration() {
        super();
    }

    @Override
    public DisplayTimeoutSettings getInterstitialConfiguration() {
        return this.<DisplayTimeoutSettings>get("interstitial", null);
    }

    @Override
    public DisplayTimeoutSettings getRewardedConfiguration() {
        return this.<DisplayTimeoutSettings>get("rewarded", null);
    }

    @Override
    public BannerConfig getBannerConfiguration() {
        return this.<BannerConfig>get("banner", null);
    }

    @Override
    public RecordStrategy getBannerStrategy() {
        // Each call wraps the current section in a new RecordStrategy; with no "banner" section,
        // its defaults are null.
        return new RecordStrategy(getBannerConfiguration());
    }

    @Override
    public RecordStrategy getInterstitialStrategy() {
        return new RecordStrategy(getInterstitialConfiguration());
    }

    @Override
    public RecordStrategy getRewardedStrategy() {
        return new RecordStrategy(getRewardedConfiguration());
    }
}
