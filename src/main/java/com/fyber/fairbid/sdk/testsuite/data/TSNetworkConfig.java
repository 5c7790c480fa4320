/*
 * Holds a fixed list of four networks marked ready for PMN testing; the list is an unmodifiable
 * view, so any attempt to change it throws UnsupportedOperationException.
 */
package com.fyber.fairbid.sdk.testsuite.data;

import com.fyber.fairbid.mediation.Network;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TSNetworkConfig {

    /**
     * Networks that are ready for PMN testing.
     */
    public static final List<Network> PMN_TESTING_READY_NETWORKS =
            Collections.unmodifiableList(
                    Arrays.asList(
                            Network.FACEBOOK,
                            Network.TAPJOY,
                            Network.ADCOLONY,
                            Network.INMOBI
                    )
            );
}
