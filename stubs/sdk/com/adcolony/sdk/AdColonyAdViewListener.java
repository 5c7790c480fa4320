// Stand-in for the AdColony SDK banner listener.
package com.adcolony.sdk;

public abstract class AdColonyAdViewListener {

    public AdColonyAdViewListener() {
    }

    public abstract void onRequestFilled(AdColonyAdView adView);

    public void onRequestNotFilled(AdColonyZone zone) {
    }

    public void onClicked(AdColonyAdView adView) {
    }
}
