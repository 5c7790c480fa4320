/*
 * Static, unmodifiable list of adapter classes for the non-marketplace networks. Adding to or
 * removing from it throws UnsupportedOperationException, so a new adapter class has to go into
 * this literal list.
 */
package com.fyber.fairbid.mediation.adapter;

import com.fyber.fairbid.AdColonyAdapter;
import com.fyber.fairbid.AdMobNetworkAdapter;
import com.fyber.fairbid.FacebookAdapter;
import com.fyber.fairbid.InMobiNetworkAdapter;
import com.fyber.fairbid.MyTargetAdapter;
import com.fyber.fairbid.OguryAdapter;
import com.fyber.fairbid.SnapNetworkAdapter;
import com.fyber.fairbid.VungleAdapter;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The network adapter classes the SDK looks for when it starts. The marketplace adapter is not
 * listed: the pool always adds it.
 */
public final class AdapterScanner {

    /**
     * Classes appear in the declaration order below, and some Network constants, such as TAPJOY,
     * have no class listed here.
     */
    public static final List<Class<? extends NetworkAdapter>> adapterClasses = Collections.unmodifiableList(
            Arrays.<Class<? extends NetworkAdapter>>asList(
                    AdMobNetworkAdapter.class,
                    FacebookAdapter.class,
                    VungleAdapter.class,
                    AdColonyAdapter.class,
                    InMobiNetworkAdapter.class,
                    MyTargetAdapter.class,
                    OguryAdapter.class,
                    SnapNetworkAdapter.class
            ));

    /**
     * The constructor is private because the class only holds the list.
     */
    private AdapterScanner() {
    }
}
