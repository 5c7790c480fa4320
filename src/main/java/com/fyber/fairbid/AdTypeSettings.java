/*
 * Gives display timeout settings for each ad type: interstitial, rewarded and banner.
 */
package com.fyber.fairbid;

/**
 * Settings given per ad type, which network configurations fall back on.
 */
public interface AdTypeSettings {
    DisplayTimeoutSettings getInterstitialConfiguration();

    DisplayTimeoutSettings getRewardedConfiguration();

    DisplayTimeoutSettings getBannerConfiguration();
}
