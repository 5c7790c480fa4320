/*
 * Supplies a RecordStrategy for each of the three ad types; SdkConfiguration builds a new one on
 * every call.
 */
package com.fyber.fairbid;

public interface RecordStrategyProvider {
    RecordStrategy getBannerStrategy();

    RecordStrategy getInterstitialStrategy();

    RecordStrategy getRewardedStrategy();
}
