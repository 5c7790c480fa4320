// Stand-in for the marketplace bridge SDK: the reasons a load fails.
package com.fyber.marketplace.fairbid.bridge;

public enum MarketplaceAdLoadError {
    FAILED_TO_LOAD_AD,
    UNSUPPORTED_AD_TYPE,
    FMP_NOT_READY_TO_LOAD_ADS,
    FAILED_TO_PARSE_AD_CONTENT
}
