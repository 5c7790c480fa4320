// Stand-in for the marketplace bridge SDK: reported when an ad cannot be shown.
package com.fyber.marketplace.fairbid.bridge;

public class MarketplaceAdShowError {
}
