/*
 * Holds one network's placement ids in four sets, split by use. LinkedHashSet drops a repeated id
 * but keeps the order in which ids were first added, and the sets are filled from outside since
 * only the references are final.
 */
package com.fyber.fairbid;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The placement ids one network is configured with in the mediate configuration, by ad type, and
 * those used for programmatic bidding.
 */
public class NetworkPlacementIds {
    public final Set<String> bannerIds = new LinkedHashSet<>();
    public final Set<String> interstitialIds = new LinkedHashSet<>();
    public final Set<String> rewardedIds = new LinkedHashSet<>();
    public final Set<String> programmaticIds = new LinkedHashSet<>();
}
