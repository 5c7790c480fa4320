// Stand-in for the Ogury SDK: callbacks of an interstitial ad.
package com.ogury.ed;

public interface OguryInterstitialAdListener extends OguryAdListener {
}
