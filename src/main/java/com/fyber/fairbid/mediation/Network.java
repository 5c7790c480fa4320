/*
 * Lists the supported networks. Each constant pairs a lower-case canonical name, which must match
 * the "name" entries read by AdapterConfiguration and the keys of AdapterPool, with a display
 * name.
 */
package com.fyber.fairbid.mediation;

/**
 * The networks the SDK knows. The canonical name is the adapter-pool key, the name a network is
 * given in the mediate configuration and the id a programmatic auction reply names.
 */
public enum Network {
    /**
     * AdapterPool starts this network's adapter even when the mediate response has no
     * configuration for it.
     */
    FYBERMARKETPLACE("marketplace", "Marketplace"),
    ADMOB("admob", "AdMob"),
    FACEBOOK("facebook", "Facebook"),
    VUNGLE("vungle", "Vungle"),
    ADCOLONY("adcolony", "AdColony"),
    INMOBI("inmobi", "InMobi"),
    MYTARGET("mytarget", "myTarget"),
    OGURY("ogury", "Ogury"),
    SNAP("snap", "Snap"),
    TAPJOY("tapjoy", "Tapjoy");

    private final String canonicalName;
    private final String marketingName;

    Network(String canonicalName, String marketingName) {
        this.canonicalName = canonicalName;
        this.marketingName = marketingName;
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    public String getMarketingName() {
        return marketingName;
    }
}
