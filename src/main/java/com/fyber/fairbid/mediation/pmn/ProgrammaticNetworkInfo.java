/*
 * Immutable record of one network's bid entry, pairing its network name with the name it bids
 * under, its app id, placement id, session id and instance id.
 */
package com.fyber.fairbid.mediation.pmn;

/**
 * One programmatic network taking part in an exchange auction.
 */
public class ProgrammaticNetworkInfo {

    public final String networkName;
    /**
     * PMNAd.fromPmnDataResponse accepts either this or networkName as the winner and maps both
     * back to networkName.
     */
    public final String programmaticName;
    public final String appId;
    public final String placementId;
    public final String sessionId;
    public final int instanceId;

    public ProgrammaticNetworkInfo(String networkName, String programmaticName, String appId,
                                   String placementId, String sessionId, int instanceId) {
        this.networkName = networkName;
        this.programmaticName = programmaticName;
        this.appId = appId;
        this.placementId = placementId;
        this.sessionId = sessionId;
        this.instanceId = instanceId;
    }
}
